/*
 * Robolectric tests for per-app routing, driven through the screens and directly through
 * AppRouting. Before each test, two launchable packages and a local profile are installed, so the
 * service can connect without managed access. tearDown resets shared screen state through
 * Screens.reset.
 */
package app.cyvevel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.widget.EditText;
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

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppRoutingTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();

	@Before public void setUp() throws Exception {
		Host.install();
		launchable("org.mail", "Почта");
		launchable("org.maps", "Карты");
		// The saved local profile lets the connect below run without activation.
		new ProfileStore(app).save(Profile.parse("{\"outbounds\":[{\"server\":\"exit.example\"}]}"));
	}

	@After public void tearDown() {
		Screens.reset();
	}

	/**
	 * Registers a package together with a launcher activity, so it shows up in the app list.
	 */
	private void launchable(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	@Test public void pickedAppsAreTheOnesTheTunnelAllows() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Screens.find(main, "Приложения через VPN").performClick();
		// Opens the routing screen from the intent that MainActivity fired.
		AppRoutingActivity routing = Robolectric.buildActivity(AppRoutingActivity.class,
			shadowOf(main).getNextStartedActivity()).setup().get();
		Screens.<Switch>find(routing, "Только выбранные").setChecked(true);
		// Searching "поч" leaves only "Почта" in the list.
		Screens.<EditText>find(routing, "Поиск приложений").setText("поч");
		ListView list = findList(routing);
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		Screens.find(routing, "Сохранить").performClick();
		assertEquals(Set.of("org.mail"), AppRouting.selected(app));

		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.CONNECTED);
		// The apps the builder allowed: the picked package first, then this app itself.
		assertEquals(List.of("org.mail", app.getPackageName()), HostVpnBuilder.established);
		Screens.toggle(main);
		Screens.until(() -> VpnState.get().phase() == VpnState.Phase.OFF);

		// With the only picked app uninstalled, connect must fail with this message and leave the
		// phase at ERROR.
		shadowOf(app.getPackageManager()).removePackage("org.mail");
		Screens.toggle(main);
		Screens.until(() -> Screens.shows(main, "Выберите хотя бы одно установленное приложение для VPN."));
		assertEquals(VpnState.Phase.ERROR, VpnState.get().phase());
	}

	private static ListView findList(AppRoutingActivity routing) {
		android.view.ViewGroup root = (android.view.ViewGroup) routing.findViewById(android.R.id.content);
		// The screen's column is taken to be the first child of the content view.
		android.view.ViewGroup column = (android.view.ViewGroup) root.getChildAt(0);
		for (int i = 0; i < column.getChildCount(); i++) if (column.getChildAt(i) instanceof ListView list) return list;
		throw new AssertionError("No list");
	}

	@Test public void configureRules() throws Exception {
		VpnService.Builder builder = new VpnService().new Builder();
		// Default settings configure without error, even in lockdown.
		AppRouting.configure(app, builder, true);
		AppRouting.save(app, true, Set.of("org.maps"));
		// Selected-only with org.maps must be refused in lockdown.
		assertThrows(AppRouting.ConfigurationException.class, () -> AppRouting.configure(app, builder, true));
		AppRouting.save(app, true, Set.of(app.getPackageName()));
		// Selected-only with just this app must be refused, even without lockdown.
		assertThrows(AppRouting.ConfigurationException.class, () -> AppRouting.configure(app, builder, false));
		// A flag stored under another type leaves every app on the VPN, even in lockdown.
		app.getSharedPreferences("app_routing", 0).edit().putString("selected_only", "true").commit();
		AppRouting.configure(app, builder, true);
	}
}
