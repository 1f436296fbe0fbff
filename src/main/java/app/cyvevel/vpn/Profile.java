/*
 * Holds an engine configuration exactly as received, together with the server of its first
 * outbound, which the service shows as the exit.
 */
package app.cyvevel.vpn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tunnel profile: the engine's JSON configuration, kept as the text it was given.
 */
final class Profile {
	private final String config;
	private final String server;

	private Profile(String config, String server) {
		this.config = config;
		this.server = server;
	}

	static Profile parse(String json) throws JSONException {
		JSONObject config = new JSONObject(json);
		// The exit address is the server of the first outbound that names one.
		String server = "";
		JSONArray outbounds = config.optJSONArray("outbounds");
		// Stops at the first outbound whose server is not empty; optString gives "" when the key
		// is absent, and a missing outbounds array leaves "".
		for (int i = 0; outbounds != null && i < outbounds.length() && server.isEmpty(); i++) {
			JSONObject outbound = outbounds.optJSONObject(i);
			if (outbound != null) server = outbound.optString("server");
		}
		// Keeps the given text rather than a re-serialised object.
		return new Profile(json, server);
	}

	String config() {
		return config;
	}

	String server() {
		return server;
	}
}
