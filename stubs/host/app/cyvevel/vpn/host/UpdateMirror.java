/* Stand-in for the two update mirrors of AppUpdates (hostnames in stubs/hosts): static files from a folder, by default
 * the update that the build publishes in target/host/mirror, with byte ranges. */
package app.cyvevel.vpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateMirror {
	private static final String[] HOSTS = {"updates.example", "mirror.updates.example"};
	/**
	 * Only the form bytes=first-last is honoured; an open, suffix or multiple range gets the whole
	 * file with 200, which HTTP lets a server do.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
	private static UpdateMirror running;
	/** The folder served at /. */
	public volatile Path root;
	/** A mirror set here answers every request with the whole file, as a server without ranges does. */
	public final boolean[] wholeFiles = new boolean[2];
	private final HttpsServer[] servers = new HttpsServer[2];

	public static synchronized UpdateMirror start() throws Exception {
		if (running == null) running = new UpdateMirror();
		running.root = Path.of("target/host/mirror");
		running.wholeFiles[0] = running.wholeFiles[1] = false;
		running.up(0);
		running.up(1);
		return running;
	}

	public synchronized void up(int origin) throws Exception {
		if (servers[origin] == null) servers[origin] = Https.serve(HOSTS[origin], exchange -> handle(origin, exchange));
	}

	public synchronized void down(int origin) {
		if (servers[origin] != null) servers[origin].stop(0);
		servers[origin] = null;
	}

	private void handle(int origin, HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long size = Files.size(file);
		long first = 0;
		long last = size - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null || wholeFiles[origin] ? null : RANGE.matcher(range);
		if (matcher != null && matcher.matches()) {
			first = Long.parseLong(matcher.group(1));
			last = Math.min(Long.parseLong(matcher.group(2)), size - 1);
			if (first > last) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + size);
		}
		exchange.sendResponseHeaders(status, last - first + 1);
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(first);
			byte[] buffer = new byte[64 * 1024];
			for (long left = last - first + 1; left > 0; ) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				out.write(buffer, 0, read);
				left -= read;
			}
		}
	}
}
