/* Stand-in for the tunnel engine library (io.nekohasekai.libbox), which no registry serves: only the members the app calls. */
package io.nekohasekai.libbox;

public final class Libbox {
	private Libbox() {}

	/** The engine for one JSON configuration, driven through the given platform. */
	public static BoxService newService(String config, PlatformInterface platform) throws Exception {
		// Checks for a leading brace only; the engine parses the whole configuration.
		if (config == null || !config.trim().startsWith("{")) throw new IllegalArgumentException("Invalid configuration");
		return new BoxService(platform);
	}
}
