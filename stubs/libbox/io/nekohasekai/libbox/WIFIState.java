/* Stand-in for the tunnel engine library (io.nekohasekai.libbox), which no registry serves: only the members the app calls. */
package io.nekohasekai.libbox;

public final class WIFIState {
	private final String ssid;
	private final String bssid;

	public WIFIState(String ssid, String bssid) {
		this.ssid = ssid;
		this.bssid = bssid;
	}
}
