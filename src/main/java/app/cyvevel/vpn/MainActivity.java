/*
 * Builds the start screen in code and keeps it in step with two sources. VpnState is pushed to
 * changed while the activity is resumed, and ManagedAccess is reread by refresh after every
 * control-plane call. Those calls run through background on one worker thread and report back on
 * the UI thread. Connecting first asks for VPN consent and then starts LineVpnService;
 * disconnecting sends the service ACTION_STOP. A main-thread ticker reruns changed every second to
 * advance the connection timer.
 */
package app.cyvevel.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start screen: connection state, managed access, the server, and the ways to the other
 * screens.
 */
public final class MainActivity extends Activity implements VpnState.Listener {
	/**
	 * Like Runnable, but it may throw, so background can turn any failure into a toast.
	 */
	private interface Task {
		void run() throws Exception;
	}

	/**
	 * Request code for the system consent screen; onActivityResult tells it apart from
	 * AppUpdates.INSTALL_PERMISSION.
	 */
	private static final int VPN_CONSENT = 1;
	/**
	 * One thread, so activation, sync, server selection and logout run one after another.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler ticker = new Handler(Looper.getMainLooper());
	private ManagedAccess access;
	private AppUpdates updates;
	private TextView status;
	private TextView info;
	private Button server;
	private EditText code;
	private Button activate;
	private Button connect;
	private Button logout;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		access = new ManagedAccess(this);
		updates = new AppUpdates(this);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xfff7f9f6);
		// Padding is 20 dp at the sides and 8 dp at top and bottom, plus the system bar insets, so
		// nothing sits under the status or navigation bar.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(),
				dp(20) + insets.getSystemWindowInsetRight(), dp(8) + insets.getSystemWindowInsetBottom());
			return insets;
		});

		TextView title = new TextView(this);
		title.setText(R.string.app_name);
		title.setTextSize(24);
		title.setTextColor(0xff18332c);
		title.setTypeface(null, android.graphics.Typeface.BOLD);
		root.addView(title);

		status = new TextView(this);
		status.setTextSize(18);
		status.setTextColor(0xff18332c);
		root.addView(status);

		info = new TextView(this);
		info.setTextColor(0xff53655d);
		root.addView(info);

		// The label and enabled state come from refresh.
		server = button(root, "", 0, v -> chooseServer());

		code = new EditText(this);
		code.setSingleLine(true);
		code.setHint("Код активации");
		code.setInputType(InputType.TYPE_CLASS_TEXT);
		root.addView(code);
		activate = button(root, "Активировать", 0, v -> {
			// The code is read on the main thread before the hand-off, so the worker never touches
			// the view.
			String value = code.getText().toString().trim();
			background(() -> {
				// Sync follows activation in the same task, so the catalog is loaded before
				// refresh runs.
				access.activate(value);
				access.sync();
			});
		});

		connect = button(root, "", 0, v -> toggle());
		button(root, "Приложения через VPN", R.drawable.ic_apps, v -> startActivity(new Intent(this, AppRoutingActivity.class)));
		button(root, getString(R.string.qr_scan), R.drawable.ic_scan_access, v -> startActivity(new Intent(this, QrScanActivity.class)));
		button(root, "Проверить обновления", 0, v -> updates.check(true));
		logout = button(root, "Выйти", 0, v -> background(access::logout));

		setContentView(root);
		updates.check(false);
	}

	private Button button(LinearLayout root, String text, int icon, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		if (icon != 0) button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
		button.setOnClickListener(listener);
		root.addView(button);
		return button;
	}

	/** Runs a call to the control plane off the main thread; a failure shows its message. */
	private void background(Task task) {
		worker.execute(() -> {
			String failure = null;
			try {
				task.run();
			} catch (Exception e) {
				// An exception without a message still gets a readable text.
				failure = e.getMessage() == null ? "Не удалось выполнить запрос" : e.getMessage();
			}
			// failure is reassigned above, so the lambda needs this final copy.
			String message = failure;
			runOnUiThread(() -> {
				// The activity may have been destroyed while the request was running.
				if (isDestroyed()) return;
				if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				// Runs after success and failure alike, so the screen always shows the stored
				// access state.
				refresh();
			});
		});
	}

	private void refresh() {
		// When activated, the code field and button are hidden, logout is shown and the server
		// picker is enabled; otherwise the reverse.
		boolean activated = access.activated();
		server.setText(access.title());
		server.setEnabled(activated);
		code.setVisibility(activated ? View.GONE : View.VISIBLE);
		activate.setVisibility(activated ? View.GONE : View.VISIBLE);
		logout.setVisibility(activated ? View.VISIBLE : View.GONE);
	}

	private void chooseServer() {
		try {
			// Reads the stored snapshot on the main thread; with no catalog, the dialog lists
			// nothing.
			JSONObject state = access.snapshot();
			JSONObject catalog = state.optJSONObject("catalog");
			JSONArray profiles = catalog == null ? new JSONArray() : catalog.getJSONArray("profiles");
			String[] ids = new String[profiles.length()];
			String[] names = new String[profiles.length()];
			for (int i = 0; i < profiles.length(); i++) {
				JSONObject entry = profiles.getJSONObject(i);
				ids[i] = entry.getString("id");
				// Each row reads as flag, country and city, such as "<flag> Нидерланды ·
				// Амстердам"; ids[which] maps the tapped row back to its profile id.
				names[i] = entry.getString("flag") + " " + entry.getString("country_name") + " · " + entry.getString("city");
			}
			new AlertDialog.Builder(this)
				.setTitle("Серверы")
				.setItems(names, (dialog, which) -> background(() -> access.select(ids[which])))
				.setNegativeButton("Отмена", null)
				.show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void toggle() {
		// A running tunnel is stopped by an intent, so the teardown runs on the service's own
		// worker.
		if (VpnState.get().running()) {
			startService(new Intent(this, LineVpnService.class).setAction(LineVpnService.ACTION_STOP));
			return;
		}
		Intent consent = VpnService.prepare(this);
		// prepare returns null once consent has been given, and calling onActivityResult directly
		// then reuses the same start path.
		if (consent != null) startActivityForResult(consent, VPN_CONSENT);
		else onActivityResult(VPN_CONSENT, RESULT_OK, null);
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == VPN_CONSENT && result == RESULT_OK) startService(new Intent(this, LineVpnService.class));
		if (request == AppUpdates.INSTALL_PERMISSION) updates.permissionResult();
	}

	@Override public void changed(VpnState.Snapshot state) {
		status.setText(state.message());
		connect.setText(state.running() ? "Отключить" : "Подключить");
		// Drops any pending tick, so only one timer loop runs at a time.
		ticker.removeCallbacksAndMessages(null);
		if (!state.running()) {
			info.setText("");
			return;
		}
		// startedAt is on the elapsedRealtime clock, and 0 counts as just started; 75 s after the
		// start, the timer shows "01:15".
		long seconds = state.startedAt() == 0L ? 0 : (SystemClock.elapsedRealtime() - state.startedAt()) / 1000;
		info.setText(getString(R.string.connection_info, state.exitIp().isEmpty() ? "—" : state.exitIp(),
			DateUtils.formatElapsedTime(seconds)));
		// The next tick reads the current state rather than this snapshot.
		ticker.postDelayed(() -> changed(VpnState.get()), 1000);
	}

	@Override protected void onResume() {
		super.onResume();
		// The listener is registered only while the screen is visible; sync is requested only for
		// activated access.
		VpnState.add(this);
		refresh();
		if (access.activated()) background(access::sync);
		updates.resume();
	}

	@Override protected void onPause() {
		VpnState.remove(this);
		ticker.removeCallbacksAndMessages(null);
		updates.pause();
		super.onPause();
	}

	@Override protected void onDestroy() {
		updates.destroy();
		// shutdownNow drops queued requests and tries to interrupt the running one; its result
		// then finds the activity destroyed.
		worker.shutdownNow();
		super.onDestroy();
	}

	private int dp(int value) {
		// 20 dp at a density of 2.0 gives 40 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
