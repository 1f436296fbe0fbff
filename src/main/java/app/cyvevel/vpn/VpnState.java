/*
 * Holds the process-wide VPN status: set swaps in an immutable Snapshot and posts it to every
 * listener on the main thread, while get reads the latest one from any thread. startedAt keeps the
 * elapsedRealtime of the first STARTING since the last OFF or ERROR, so CONNECTED and WAITING keep
 * that start time.
 */
package app.cyvevel.vpn;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

public final class VpnState {
    public enum Phase { OFF, STARTING, CONNECTED, WAITING, ERROR }
    public interface Listener { void changed(Snapshot state); }
    public record Snapshot(Phase phase, String message, String exitIp, long startedAt) {
        public boolean running() { return phase == Phase.STARTING || phase == Phase.CONNECTED || phase == Phase.WAITING; }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    private static volatile Snapshot current = new Snapshot(Phase.OFF, "Готовы к подключению", "", 0L);
    /**
     * Only touched inside synchronized set.
     */
    private static long startedAt;

    public static Snapshot get() { return current; }
    /**
     * The current snapshot goes out at once on the caller's thread, not through MAIN.
     */
    public static void add(Listener listener) { LISTENERS.add(listener); listener.changed(current); }
    public static void remove(Listener listener) { LISTENERS.remove(listener); }

    public static synchronized void set(Phase phase, String message, String exitIp) {
        // A repeated STARTING keeps the earlier start time.
        if (phase == Phase.STARTING && startedAt == 0L) startedAt = SystemClock.elapsedRealtime();
        if (phase == Phase.OFF || phase == Phase.ERROR) startedAt = 0L;
        final Snapshot next = current = new Snapshot(phase, message, exitIp == null ? "" : exitIp, startedAt);
        // next is captured so each post delivers its own snapshot even if current changes before
        // the post runs.
        MAIN.post(() -> { for (Listener listener : LISTENERS) listener.changed(next); });
    }
}
