/*
 * Stores the single profile's configuration text in private preferences; Profile.parse derives the
 * exit server again on every load.
 */
package app.cyvevel.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

/**
 * Keeps the one profile the service connects with.
 */
final class ProfileStore {
	private final SharedPreferences preferences;

	ProfileStore(Context context) {
		preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
	}

	void save(Profile profile) {
		// apply returns at once and writes to disk later; reads from these preferences see the new
		// value immediately.
		preferences.edit().putString("config", profile.config()).apply();
	}

	Profile load() throws JSONException {
		String config = preferences.getString("config", null);
		// Returns null when nothing is saved; stored text that fails to parse throws.
		return config == null ? null : Profile.parse(config);
	}

	void clear() {
		preferences.edit().remove("config").apply();
	}
}
