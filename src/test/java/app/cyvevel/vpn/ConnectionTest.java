package app.cyvevel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.Switch;

import app.cyvevel.vpn.host.Host;
import app.cyvevel.vpn.host.HostVpnBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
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
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.CONNECTED);
		assertEquals("Подключено", Screens.find(main, "Подключено").getText().toString());
		assertTrue(Screens.find(main, "Выход: exit.example · 00:0").getText().length() > 0);
		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.OFF);
		Screens.find(main, "Подключить");
	}
}
