/* Host stand-in (Robolectric shadow): android.system.Os.rename moves the file, where Robolectric does nothing. */
package app.cyvevel.vpn.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
	@Implementation
	protected void rename(String from, String to) throws ErrnoException {
		try {
			Files.move(Path.of(from), Path.of(to), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// Any failure is EIO; the real call gives the matching errno, such as ENOENT.
			throw new ErrnoException("rename", OsConstants.EIO);
		}
	}
}
