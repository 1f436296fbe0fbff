/* Host stand-in (Robolectric shadow): VpnService.Builder checks allowed apps against the package manager and
 * establishes a plain file in place of the tun device; the last established allowlist is kept for reading. */
package app.cyvevel.vpn.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
	/** The apps allowed by the last established tunnel; empty means every app. */
	public static volatile List<String> established = List.of();
	private final List<String> allowed = new ArrayList<>();
	@RealObject private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
		RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
		allowed.add(packageName);
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws Exception {
		established = List.copyOf(allowed);
		File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
		// A plain cache file, created if absent, stands in for the tun, and null is never
		// returned, unlike the platform for an unprepared service.
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
	}
}
