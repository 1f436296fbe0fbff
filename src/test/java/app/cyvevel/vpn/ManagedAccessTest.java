/*
 * Robolectric tests of managed access against a local ControlPlane started for each test.
 * Activation, choosing a server, connecting and logging out go through the main screen. Sync,
 * revocation, offline prepare and the catalog messages are called on ManagedAccess directly.
 * tearDown clears the stored access, so each test starts unactivated.
 */
package app.cyvevel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import app.cyvevel.vpn.host.ControlPlane;
import app.cyvevel.vpn.host.Host;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ManagedAccessTest {
	/**
	 * The activation code the test control plane accepts.
	 */
	private static final String CODE = "AURORA-7K2M-41QX";
	private final ManagedAccess access = new ManagedAccess(RuntimeEnvironment.getApplication());
	private ControlPlane server;

	@Before public void setUp() throws Exception {
		Host.install();
		server = ControlPlane.start();
	}

	@After public void tearDown() throws Exception {
		Screens.reset();
		access.clear();
	}

	private MainActivity activate(String code) throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Screens.<EditText>find(main, "Код активации").setText(code);
		Screens.find(main, "Активировать").performClick();
		return main;
	}

	@Test public void activatePickServerConnectAndLogOutThroughTheBackup() throws Exception {
		// With endpoint 0 down, every step of this test must go through the backup.
		server.down(0);
		MainActivity main = activate(CODE);
		// After activation, the server button shows the selected server.
		Screens.until(() -> Screens.shows(main, "Нидерланды · Амстердам"));
		Screens.find(main, "Нидерланды · Амстердам").performClick();
		// Taps the second row, Helsinki.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Screens.until(() -> Screens.shows(main, "Финляндия · Хельсинки"));

		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.CONNECTED);
		// exitIp must be the chosen profile's server.
		assertEquals("hel.exit.example", VpnState.get().exitIp());
		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.OFF);

		// Logout must still succeed with rejected tokens, and must clear both the activation and
		// the saved profile.
		server.dropAccessTokens();
		Screens.find(main, "Выйти").performClick();
		Screens.until(() -> Screens.shows(main, "Активировать"));
		assertFalse(access.activated());
		assertNull(new ProfileStore(main).load());
	}

	@Test public void refusedCodeShowsTheServersAnswer() throws Exception {
		// An empty code is refused, and the server's own message appears as a toast.
		activate("");
		Screens.until(() -> "Код недействителен или уже использован".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(access.activated());
		server.failing = true;
		// A code the server fails to confirm must not count as activated.
		IOException unconfirmed = assertThrows(IOException.class, () -> access.activate(CODE));
		assertTrue(unconfirmed.getMessage().startsWith("Сервер не подтвердил активацию"));
	}

	@Test public void syncRefreshesRejectedTokensAndEndedSessionsWipeTheState() throws Exception {
		access.activate(CODE);
		// sync must replace the rejected tokens and carry on.
		server.dropAccessTokens();
		assertEquals("nl-ams", access.sync().getString("selected"));
		new ProfileStore(RuntimeEnvironment.getApplication()).save(access.prepare());
		// After revocation, sync throws Denied and wipes the activation and the saved profile.
		server.revoke();
		assertThrows(ManagedAccess.Denied.class, access::sync);
		assertFalse(access.activated());
		assertNull(new ProfileStore(RuntimeEnvironment.getApplication()).load());
	}

	@Test public void prepareWorksOfflineOnlyWithinTheWindow() throws Exception {
		access.activate(CODE);
		access.sync();
		// With both endpoints down, prepare still returns the synced profile.
		server.down(0);
		server.down(1);
		assertEquals("ams.exit.example", access.prepare().server());
		server.up(0);
		// A 1-second offline window is synced, then 1.1 s passes, so offline use has expired.
		server.data.put("offline_seconds", 1);
		access.sync();
		Thread.sleep(1100);
		server.down(0);
		assertThrows(IOException.class, access::prepare);
		server.up(1);
		server.data.put("offline_seconds", 0);
		// With a reachable server and a zero window, prepare is denied.
		assertThrows(ManagedAccess.Denied.class, access::prepare);
	}

	@Test public void pendingOrEmptyCatalogIsExplained() throws Exception {
		access.activate(CODE);
		// An empty catalog gives one message while pending and another once it is not, and the
		// title then says servers are awaited.
		server.data.put("profiles", new JSONArray()).put("pending", true);
		assertEquals("Сервер применяет доступ. Повторите через несколько секунд.",
			assertThrows(IOException.class, access::prepare).getMessage());
		server.data.put("pending", false);
		assertEquals("Доступных серверов пока нет. Обратитесь к администратору.",
			assertThrows(IOException.class, access::prepare).getMessage());
		assertEquals("Ожидаем доступные серверы", access.title());
	}
}
