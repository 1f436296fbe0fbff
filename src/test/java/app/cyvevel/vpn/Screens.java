/*
 * Test helpers that act as the person and as Android: search the visible view tree for text, run
 * the main looper until a condition holds, hand the app's service starts to one Robolectric
 * controller kept in a static field, and press connect through the VPN consent screen. toggle
 * builds on until, find and deliverService; reset must follow any test that started the service so
 * the next gets a new one.
 */
package app.cyvevel.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** What the tests do as the person and as the system: find views by text, wait, deliver service starts. */
final class Screens {
	/**
	 * Kept until reset, so later starts reach the instance that handled the first.
	 */
	private static ServiceController<LineVpnService> service;

	static <T extends TextView> T find(Activity activity, String text) {
		T view = find(activity.getWindow().getDecorView(), text);
		if (view == null) fail("No view with text " + text + " at " + VpnState.get());
		return view;
	}

	static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends TextView> T find(View view, String text) {
		// Text and hint are joined by '|', so a hint finds an empty field. A hidden TextView is
		// skipped, but a hidden ViewGroup's children are still searched.
		if (view instanceof TextView label && view.getVisibility() == View.VISIBLE && (label.getText() + "|" + label.getHint()).contains(text)) return (T) label;
		// Depth-first in child order; the first match wins.
		if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15_000;
		while (true) {
			// Each pass runs the main looper's queued work, then sleeps 10 ms so background
			// threads move on; after 15 s the test fails, naming the VPN state and latest toast.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("Timed out at " + VpnState.get() + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			Thread.sleep(10);
		}
	}

	/** Delivers the service start that the activity asked for, as Android would. */
	static void deliverService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) fail("No service started");
		if (service == null) service = Robolectric.buildService(LineVpnService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
	}

	/** Taps Connect (or Disconnect) and answers the VPN consent screen. */
	static void toggle(Activity main) throws InterruptedException {
		// The screen hears of a state change through the main looper, a moment after VpnState has it.
		String label = VpnState.get().running() ? "Отключить" : "Подключить";
		until(() -> shows(main, label));
		find(main, label).performClick();
		// Peeks first because getNext consumes the request, which exists only when the activity
		// asked for consent.
		Intent consent = shadowOf(main).peekNextStartedActivityForResult() == null ? null : shadowOf(main).getNextStartedActivityForResult().intent;
		if (consent != null) shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
		deliverService();
	}

	/**
	 * NullPointerException if no service was delivered since the last reset.
	 */
	static LineVpnService service() {
		return service.get();
	}

	static void reset() {
		if (service != null) service.destroy();
		service = null;
	}
}
