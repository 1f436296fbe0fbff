/* Host setup for the tests and the launcher: the device state this host lacks (a physical network, the device
 * keystore, the installed app's signer) and the stand-in servers of stubs/ that the app reaches, started fresh from their data files. */
package app.cyvevel.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

public final class Host {
	private Host() {}

	/** Call before each test and at the launcher's start. */
	public static void install() throws Exception {
		DeviceKeyStore.install();
		ControlPlane.start();
		UpdateMirror.start();
		Application app = RuntimeEnvironment.getApplication();
		// The installed app is signed by the key that signs the published update.
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = pm.getPackageArchiveInfo(
			new File("target/host/mirror/downloads/aurora-vpn-1.1.0.apk").getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		physical(cm, cm.getActiveNetwork(), "lo");
	}

	/** Makes the network a validated Wi-Fi one on the given host interface. */
	public static void physical(ConnectivityManager cm, Network network, String interfaceName) {
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
			NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED})
			shadowOf(capabilities).addCapability(capability);
		shadowOf(cm).setNetworkCapabilities(network, capabilities);
		LinkProperties properties = new LinkProperties();
		properties.setInterfaceName(interfaceName);
		shadowOf(cm).setLinkProperties(network, properties);
	}
}
