/*
 * Exercises the in-app update from offer to install against a local UpdateMirror with two origins.
 * Tests take an origin down, make origins answer range requests with whole files, or swap the
 * served APK and its published hash, to check that the download moves between origins and keeps no
 * file that fails verification. dialog and download drive the offer the start screen shows on its
 * own; the last test checks what UpdateApkProvider refuses.
 */
package app.cyvevel.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.cyvevel.vpn.host.Host;
import app.cyvevel.vpn.host.UpdateMirror;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	/**
	 * The APK the mirror publishes; the installed update must match it byte for byte.
	 */
	private static final Path PUBLISHED = Path.of("target/host/mirror/downloads/aurora-vpn-1.1.0.apk");
	private UpdateMirror mirror;

	@Before public void setUp() throws Exception {
		Host.install();
		mirror = UpdateMirror.start();
	}

	private static AlertDialog dialog(String message) throws Exception {
		// Matching on the message prefix keeps an earlier dialog still on screen from satisfying
		// the wait.
		Screens.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the start screen, takes the offer and waits for the download's end. */
	private static MainActivity download() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Creating the start screen starts an update check by itself; the offer names version and
		// size, and the positive button accepts it.
		dialog("Aurora 1.1.0 · 9 МиБ").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return main;
	}

	@Test public void offerDownloadVerifyAndInstallThroughTheOtherMirror() throws Exception {
		// With origin 0 down, the update must arrive through origin 1.
		mirror.down(0);
		// Without install permission the app must first send the person to the unknown-sources
		// settings.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
		MainActivity main = download();
		dialog("Android попросит подтвердить установку.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		// Grants the permission as the person would in settings, then returns to the app with OK.
		shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		Screens.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(UpdateApkProvider.MIME, install.getType());
		// Reads the installed file through the provider URI from the install intent.
		try (InputStream apk = main.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(Files.readAllBytes(PUBLISHED), apk.readAllBytes());
		}
	}

	@Test public void noNewerVersionIsSaidOnlyWhenAsked() throws Exception {
		// With the installed version code at 2, the test expects the published update not to count
		// as newer.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).setLongVersionCode(2);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Taps until the check that the screen started on its own has ended and a tap starts another.
		Screens.until(() -> {
			Screens.find(main, "Проверить обновления").performClick();
			return "Установлена последняя версия".equals(ShadowToast.getTextOfLatestToast());
		});
		// No dialog was shown, neither by the automatic check nor by the taps.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test public void wrongRangeAnswerMovesToTheOtherMirror() throws Exception {
		// Origin 0 answers range requests with the whole file; the download must still reach the
		// install step.
		mirror.wholeFiles[0] = true;
		download();
		dialog("Android попросит подтвердить установку.");
		mirror.wholeFiles[1] = true;
		// Both origins now answer that way; the first run's verified file is deleted so the second
		// run starts without one and must end in the failure toast.
		Files.delete(UpdateApkProvider.verifiedFile(RuntimeEnvironment.getApplication()).toPath());
		download();
		Screens.until(() -> "Обновление не скачалось или не прошло проверку. Попробуйте ещё раз.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test public void otherSignerOrHashLeavesNoVerifiedFile() throws Exception {
		Path root = Files.createTempDirectory("mirror");
		Files.createDirectories(root.resolve("downloads"));
		// The mirror root moves to a temp directory holding an APK from another signer.
		Files.copy(Path.of("target/host/other-signer.apk"), root.resolve("downloads/aurora-vpn-1.1.0.apk"));
		String json = Files.readString(Path.of("target/host/mirror/downloads/android-update.json"));
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(root.resolve("downloads/aurora-vpn-1.1.0.apk"))));
		mirror.root = root;
		// First round: every 64-hex-digit string becomes this APK's SHA-256, so the hash matches
		// but the signer does not; second round: the JSON as published, so the hash fails too.
		for (String published : new String[]{json.replaceAll("[0-9a-f]{64}", hash), json}) {
			// The size entry becomes this APK's size in both rounds, so size alone never refuses
			// it.
			Files.writeString(root.resolve("downloads/android-update.json"), published.replaceAll("\"size\": \\d+",
				"\"size\": " + Files.size(root.resolve("downloads/aurora-vpn-1.1.0.apk"))));
			// Clears the last round's toast so the wait sees this round's.
			ShadowToast.reset();
			download();
			Screens.until(() -> "Обновление не скачалось или не прошло проверку. Попробуйте ещё раз.".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(UpdateApkProvider.verifiedFile(RuntimeEnvironment.getApplication()).exists());
		}
	}

	@Test public void providerServesOnlyTheUpdateForReading() throws Exception {
		Uri uri = UpdateApkProvider.uri(RuntimeEnvironment.getApplication());
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Writing is refused, as is any path below the update's URI.
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri.buildUpon().appendPath("x").build(), "r"));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://app.cyvevel.vpn.updates/other.apk"), null, null, null, null));
	}
}
