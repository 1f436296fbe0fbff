/*
 * A foreground VPN service that brings the tunnel up and down on one worker thread, so connect,
 * stop and the close they share never overlap. onStartCommand publishes STARTING and shows the
 * ongoing notification before it queues connect. connect picks the managed or the scanned profile
 * and starts the engine, which reaches openTun for the tun descriptor. Changes reported through
 * setUnderlyingNetworks switch the phase between CONNECTED and WAITING in report; stop or any
 * failure tears everything down and ends the service.
 */
package app.cyvevel.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.Libbox;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the engine with the current profile; VpnState tells the screens how it goes.
 */
public final class LineVpnService extends VpnService {
	/**
	 * Sent by MainActivity to make a running service disconnect.
	 */
	static final String ACTION_STOP = "app.cyvevel.vpn.STOP";
	private static final String CHANNEL = "vpn";
	/**
	 * A single thread, so engine start and teardown run strictly in queue order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private ParcelFileDescriptor tun;
	private AndroidPlatform platform;
	private BoxService box;
	/**
	 * Written on the worker and read in setUnderlyingNetworks, which may run on another thread;
	 * network starts true so a fresh connect reports CONNECTED.
	 */
	private volatile boolean connected;
	private volatile boolean network = true;
	/**
	 * The profile's server, published as the exit when the state changes.
	 */
	private volatile String exit = "";

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			worker.execute(this::stop);
			// Not sticky: the system does not restart the service by itself.
			return START_NOT_STICKY;
		}
		VpnState.set(VpnState.Phase.STARTING, "Подключение…", null);
		getSystemService(NotificationManager.class).createNotificationChannel(
			new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
		startForeground(1, new Notification.Builder(this, CHANNEL)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(getString(R.string.app_name))
			.setContentText("VPN включён")
			.setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE))
			.build());
		worker.execute(this::connect);
		return START_NOT_STICKY;
	}

	private void connect() {
		try {
			connected = false;
			// Releases whatever a previous connect left behind before starting again.
			close();
			ManagedAccess access = new ManagedAccess(this);
			// An activated managed access wins over the profile saved from a QR code; null means
			// neither source has one.
			Profile profile = access.activated() ? access.prepare() : new ProfileStore(this).load();
			if (profile == null) throw new IllegalStateException("Нет профиля: активируйте доступ или отсканируйте QR-код.");
			platform = new AndroidPlatform(this);
			box = Libbox.newService(profile.config(), platform.create());
			// Any failure in creating or starting the engine ends in the catch below, which
			// publishes ERROR.
			box.start();
			exit = profile.server();
			// Set only after a successful start, so network callbacks before then publish nothing.
			connected = true;
			report();
		} catch (Exception failure) {
			close();
			VpnState.set(VpnState.Phase.ERROR, failure.getMessage() == null ? "Не удалось подключиться" : failure.getMessage(), null);
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
		}
	}

	/** Called by the engine through AndroidPlatform. */
	int openTun() throws Exception {
		// A /30 IPv4 and a /126 IPv6 address, with default routes for both families, send all
		// traffic into the tunnel; AppRouting then decides which apps use it and may throw,
		// failing the connect.
		Builder builder = new Builder()
			.setSession(getString(R.string.app_name))
			.setMtu(1500)
			.addAddress(InetAddress.getByName("172.19.0.1"), 30)
			.addRoute(InetAddress.getByName("0.0.0.0"), 0)
			.addAddress(InetAddress.getByName("fdfe:dcba:9876::1"), 126)
			.addRoute(InetAddress.getByName("::"), 0);
		AppRouting.configure(this, builder, isLockdownEnabled());
		tun = builder.establish();
		// establish returns null when the app is not prepared for VPN, for example after consent
		// was revoked.
		if (tun == null) throw new IllegalStateException("Android не разрешил VPN");
		return tun.getFd();
	}

	/** AndroidPlatform passes an empty array when no physical network is left. */
	@Override public boolean setUnderlyingNetworks(Network[] networks) {
		// null stands for the system default network and so counts as having one; only an empty
		// array switches to waiting.
		network = networks == null || networks.length > 0;
		if (connected) report();
		return super.setUnderlyingNetworks(networks);
	}

	private void report() {
		VpnState.Phase phase = network ? VpnState.Phase.CONNECTED : VpnState.Phase.WAITING;
		// Published only when the phase changes, so repeated callbacks with the same outcome do
		// not set the state again.
		if (VpnState.get().phase() != phase) VpnState.set(phase, network ? "Подключено" : "Ожидаем сеть", exit);
	}

	private void stop() {
		connected = false;
		close();
		VpnState.set(VpnState.Phase.OFF, "Готовы к подключению", null);
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	private void close() {
		// Engine first, then the platform, then the tun descriptor; null parts are skipped and the
		// fields are cleared, so a second close does nothing.
		for (AutoCloseable part : new AutoCloseable[]{box, platform, tun}) {
			try {
				if (part != null) part.close();
			} catch (Exception ignored) {
				// The tunnel is going away; each part is closed whatever the others do.
			}
		}
		box = null;
		platform = null;
		tun = null;
	}

	@Override public void onRevoke() {
		worker.execute(this::stop);
	}

	@Override public void onDestroy() {
		// Queued behind any pending work; shutdown still lets queued tasks run.
		worker.execute(() -> { if (connected) stop(); });
		worker.shutdown();
		super.onDestroy();
	}
}
