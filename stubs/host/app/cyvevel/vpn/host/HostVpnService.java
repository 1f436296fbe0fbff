/* Host stand-in (Robolectric shadow): VpnService.protect(int) answers whether the socket is open, as Robolectric's always says no. */
package app.cyvevel.vpn.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

@Implements(VpnService.class)
public class HostVpnService extends ShadowVpnService {
	@Implementation
	protected boolean protect(int socket) {
		// Routes nothing; the platform also keeps this socket's traffic off the tunnel.
		return socket >= 0 && new File("/proc/self/fd/" + socket).exists();
	}
}
