/* Stand-in for the tunnel engine library (io.nekohasekai.libbox), which no registry serves: only the members the app calls. */
package io.nekohasekai.libbox;

import java.lang.reflect.Method;
import java.nio.channels.DatagramChannel;

/**
 * Does with the platform what the engine does when it starts: opens the tun, follows the default
 * interface, lists the interfaces and protects its outbound socket. It forwards no packets.
 */
public final class BoxService implements AutoCloseable {
	private final PlatformInterface platform;
	/**
	 * Default-interface updates are ignored here, where the engine acts on them.
	 */
	private final InterfaceUpdateListener monitor = (name, index, expensive, constrained) -> {};
	private DatagramChannel outbound;
	private boolean started;

	BoxService(PlatformInterface platform) {
		this.platform = platform;
	}

	public synchronized void start() throws Exception {
		if (platform.openTun() < 0) throw new IllegalStateException("No tun");
		platform.startDefaultInterfaceMonitor(monitor);
		started = true;
		// The engine reads the list once at start; this stand-in routes nothing by it.
		for (NetworkInterfaceIterator it = platform.getInterfaces(); it.hasNext(); ) it.next();
		outbound = DatagramChannel.open();
		if (platform.usePlatformAutoDetectInterfaceControl()) {
			Method descriptor = outbound.getClass().getMethod("getFDVal");
			descriptor.setAccessible(true);
			platform.autoDetectInterfaceControl((Integer) descriptor.invoke(outbound));
		}
	}

	@Override
	public synchronized void close() throws Exception {
		if (outbound != null) outbound.close();
		outbound = null;
		if (started) platform.closeDefaultInterfaceMonitor(monitor);
		started = false;
	}
}
