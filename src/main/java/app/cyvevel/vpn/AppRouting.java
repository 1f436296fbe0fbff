/*
 * Stores the per-app VPN choice in private preferences and applies it to a VpnService.Builder.
 * save writes the mode flag and package set in one synchronous commit. enabled and selected read
 * them back, defaulting to false and an empty set. configure reads the raw stored values and does
 * nothing unless selected-only mode is on.
 */
package app.cyvevel.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AppRouting {
	static final class ConfigurationException extends Exception {
		ConfigurationException(String message) {
			super(message);
		}
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("app_routing", Context.MODE_PRIVATE);
	}

	static boolean enabled(Context context) {
		return preferences(context).getBoolean("selected_only", false);
	}

	static Set<String> selected(Context context) {
		// Copied because the set returned by getStringSet must not be modified.
		return new HashSet<>(preferences(context).getStringSet("packages", Collections.emptySet()));
	}

	static boolean save(Context context, boolean selectedOnly, Set<String> packages) {
		return preferences(context).edit()
			.putBoolean("selected_only", selectedOnly)
			.putStringSet("packages", new HashSet<>(packages))
			.commit();
	}

	static void configure(Context context, VpnService.Builder builder, boolean lockdown)
		throws ConfigurationException {
		Map<String, ?> values = preferences(context).getAll();
		// A missing or non-boolean value counts as off, which leaves every app routed through the
		// VPN.
		if (!Boolean.TRUE.equals(values.get("selected_only"))) return;
		// When the caller reports lockdown, selected-only mode is refused with a message instead
		// of applied.
		if (lockdown) {
			throw new ConfigurationException("Отключите блокировку соединений без VPN в настройках Android.");
		}
		Object stored = values.get("packages");
		String own = context.getPackageName();
		int allowed = 0;
		if (stored instanceof Set<?> packages) {
			for (Object item : packages) {
				// Packages that are no longer installed are skipped. The app's own package is not
				// counted, so stored {own, removed.pkg} gives allowed 0 and throws. The own
				// package is added last so that its traffic also uses the VPN.
				if (item instanceof String packageName && !own.equals(packageName)) {
					try {
						builder.addAllowedApplication(packageName);
						allowed++;
					} catch (PackageManager.NameNotFoundException ignored) {
						// The application may have been removed after selection.
					}
				}
			}
		}
		if (allowed == 0) {
			throw new ConfigurationException("Выберите хотя бы одно установленное приложение для VPN.");
		}
		try {
			builder.addAllowedApplication(own);
		} catch (PackageManager.NameNotFoundException e) {
			throw new ConfigurationException("Не удалось применить список приложений VPN.");
		}
	}
}
