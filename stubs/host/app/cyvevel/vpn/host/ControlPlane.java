/* Stand-in for the control plane that ManagedAccess calls at its two origins (hostnames in stubs/hosts): device
 * activation with single-use codes, token refresh, the server catalog and log-out, each request signed by the device
 * key. Codes, catalog, token lifetime and offline window come from stubs/control-plane.json. */
package app.cyvevel.vpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ControlPlane {
	private static final class Session {
		final String device = UUID.randomUUID().toString();
		final PublicKey key;
		String access;
		String refresh;
		long expires;
		boolean ended;

		Session(PublicKey key) {
			this.key = key;
		}
	}

	private static ControlPlane running;
	/** The data file's settings; an administrator's changes go here. */
	public JSONObject data;
	private final HttpsServer[] servers = new HttpsServer[2];
	private final Set<String> used = new HashSet<>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
	private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();

	/** Both origins up, with the data file's settings and no sessions. */
	public static synchronized ControlPlane start() throws Exception {
		if (running == null) running = new ControlPlane();
		running.failing = false;
		running.data = new JSONObject(Files.readString(Path.of("stubs/control-plane.json")));
		synchronized (running) {
			running.used.clear();
			running.byAccess.clear();
			running.byRefresh.clear();
		}
		running.up(0);
		running.up(1);
		return running;
	}

	public synchronized void up(int origin) throws Exception {
		if (servers[origin] == null) servers[origin] = Https.serve(data.getJSONArray("origins").getString(origin), this::handle);
	}

	public synchronized void down(int origin) {
		if (servers[origin] != null) servers[origin].stop(0);
		servers[origin] = null;
	}

	/** While set, every request gets 503 after its body has been read. */
	public volatile boolean failing;

	/** The server forgets its access tokens, as after a restart; refresh tokens stay valid. */
	public synchronized void dropAccessTokens() {
		byAccess.clear();
	}

	/** An administrator ends every session. */
	public synchronized void revoke() {
		for (Session session : byRefresh.values()) session.ended = true;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			byte[] body = in.readNBytes(65536);
			String path = exchange.getRequestURI().getPath();
			JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
			Reply answer;
			if (failing) {
				Https.send(exchange, 503, "{}");
				return;
			}
			synchronized (this) {
				answer = answer(exchange, path, body, request);
			}
			Https.send(exchange, answer.status, answer.body.toString());
		} catch (Exception e) {
			Https.send(exchange, 400, "{\"error\":\"bad_request\"}");
		}
	}

	private record Reply(int status, JSONObject body) {}

	private Reply answer(HttpExchange exchange, String path, byte[] body, JSONObject request) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		Reply unauthorized = new Reply(401, new JSONObject().put("error", "unauthorized"));
		switch (path) {
			case "/v1/activate": {
				PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
					Base64.getDecoder().decode(request.getString("public_key"))));
				if (!signed(exchange, body, key, now)) return unauthorized;
				String code = request.optString("code");
				if (!data.getJSONArray("codes").toString().contains(JSONObject.quote(code)) || !used.add(code)) {
					return new Reply(400, new JSONObject().put("error", "invalid_code"));
				}
				Session session = new Session(key);
				return new Reply(200, issue(session, now).put("device_id", session.device));
			}
			case "/v1/refresh": {
				Session session = byRefresh.get(request.optString("refresh_token"));
				if (session == null || session.ended) {
					exchange.getResponseHeaders().set("X-FroloFF-Session-State", "ended");
					return unauthorized;
				}
				if (!signed(exchange, body, session.key, now)) return unauthorized;
				return new Reply(200, issue(session, now).put("device_id", session.device));
			}
			case "/v1/profiles": {
				Session session = bearer(exchange);
				if (session == null || session.expires <= now || !signed(exchange, body, session.key, now)) return unauthorized;
				return new Reply(200, new JSONObject().put("profiles", data.getJSONArray("profiles"))
					.put("offline_until", now + data.getLong("offline_seconds")).put("pending", data.getBoolean("pending")));
			}
			case "/v1/logout": {
				Session session = bearer(exchange);
				if (session == null || session.expires <= now || !signed(exchange, body, session.key, now)) return unauthorized;
				session.ended = true;
				return new Reply(200, new JSONObject());
			}
			default:
				return new Reply(404, new JSONObject());
		}
	}

	/** New access and refresh tokens; the old ones stop working. */
	private JSONObject issue(Session session, long now) throws Exception {
		if (session.access != null) byAccess.remove(session.access);
		if (session.refresh != null) byRefresh.remove(session.refresh);
		session.access = UUID.randomUUID().toString();
		session.refresh = UUID.randomUUID().toString();
		session.expires = now + data.getLong("access_seconds");
		byAccess.put(session.access, session);
		byRefresh.put(session.refresh, session);
		return new JSONObject().put("access_token", session.access).put("refresh_token", session.refresh)
			.put("access_expires", session.expires);
	}

	private Session bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Session session = header == null || !header.startsWith("Bearer ") ? null : byAccess.get(header.substring(7));
		return session == null || session.ended ? null : session;
	}

	/** Method, path, time, nonce and the body's SHA-256, signed by the device key; a fresh time and an unseen nonce. */
	private boolean signed(HttpExchange exchange, byte[] body, PublicKey key, long now) {
		try {
			String time = exchange.getRequestHeaders().getFirst("X-Device-Time");
			String nonce = exchange.getRequestHeaders().getFirst("X-Device-Nonce");
			if (Math.abs(now - Long.parseLong(time)) > 300 || nonce == null || !nonces.add(nonce)) return false;
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hash.append(String.format("%02x", b & 255));
			String canonical = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getPath() + "\n" + time + "\n"
				+ nonce + "\n" + hash;
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initVerify(key);
			signature.update(canonical.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("X-Device-Signature")));
		} catch (Exception e) {
			return false;
		}
	}
}
