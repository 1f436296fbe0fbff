/*
 * Robolectric tests that press the real buttons and wait on VpnState or on screen text while the
 * service connects through the test host. One checks the connected text, the timer and the return
 * to OFF. The other calls the engine's platform interface directly and simulates losing and
 * regaining the physical network.
 */
package app.cyvevel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;

import app.cyvevel.vpn.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * One outbound whose server, exit.example, is what the screen shows as the exit.
	 */
	private static final String PROFILE = "{\"outbounds\":[{\"type\":\"vless\",\"server\":\"exit.example\",\"server_port\":443}]}";

	@Before public void setUp() throws Exception {
		Host.install();
	}

	@After public void tearDown() {
		Screens.reset();
	}

	@Test public void connectShowsExitAndDisconnectReturnsOff() throws Exception {
		new ProfileStore(RuntimeEnvironment.getApplication()).save(Profile.parse(PROFILE));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Screens.toggle(main);
		// Matching "00:0" also requires the timer to still be under ten seconds.
		Screens.until(() -> Screens.shows(main, "Подключено") && Screens.shows(main, "Выход: exit.example · 00:0"));
		Screens.toggle(main);
		Screens.until(() -> Screens.shows(main, "Готовы к подключению") && Screens.shows(main, "Подключить"));
	}

	@Test public void engineFollowsThePhysicalNetwork() throws Exception {
		new ProfileStore(RuntimeEnvironment.getApplication()).save(Profile.parse(PROFILE));
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.CONNECTED);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Network wifi = cm.getActiveNetwork();

		// The platform as the engine sees it: default interface, interface list, protection.
		PlatformInterface platform = new AndroidPlatform(Screens.service()).create();
		List<String> defaults = new ArrayList<>();
		platform.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> defaults.add(name + "/" + expensive));
		// The monitor reports the current default interface at once, as name and expensive flag.
		assertEquals(List.of("lo/false"), defaults);
		NetworkInterfaceIterator interfaces = platform.getInterfaces();
		assertEquals("lo", interfaces.next().getName());
		// Protecting descriptor -1 is expected to throw.
		assertThrows(IllegalStateException.class, () -> platform.autoDetectInterfaceControl(-1));

		// Losing every physical network makes the tunnel wait; one coming back reconnects it.
		shadowOf(cm).clearAllNetworks();
		// Every registered callback hears the loss, so the service's state follows it.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(wifi);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.WAITING);
		// The loss reaches the monitor as an empty interface name.
		assertEquals(List.of("lo/false", "/false"), defaults);
		shadowOf(cm).addNetwork(wifi, null);
		// The network is added back and marked physical before the callbacks announce it.
		Host.physical(cm, wifi, "lo");
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(wifi);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.CONNECTED);
		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.OFF);
	}
}
