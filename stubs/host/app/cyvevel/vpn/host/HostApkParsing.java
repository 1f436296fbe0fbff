/* Host stand-ins (Robolectric shadows) that let PackageManager.getPackageArchiveInfo read a real signed APK here:
 * IncrementalManager says every file descriptor is incremental, so the APK is read without memory mapping, and
 * SigningInfo keeps the real signers instead of Robolectric's empty ones. */
package app.cyvevel.vpn.host;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

public final class HostApkParsing {
	private HostApkParsing() {}

	@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
	public static class Incremental {
		@Implementation
		protected static boolean isIncrementalFileFd(FileDescriptor fd) {
			// True for every descriptor; the platform says true only for incremental storage.
			return true;
		}
	}

	@Implements(SigningInfo.class)
	public static class Signers {
	}
}
