/*
 * Connects libbox's PlatformInterface to Android through a dynamic proxy that maps each method
 * name to a behaviour: opening the tun, protecting transport sockets, reporting the default
 * physical network and listing physical interfaces. Any method not listed throws. The first
 * startDefaultInterfaceMonitor registers a NetworkCallback, and every callback runs update. update
 * picks the active network, or the best-scored non-VPN internet network, sets it as the VPN's
 * underlying network and pushes its interface to the listener. update, start and close are
 * synchronized on the instance, and close unregisters the callback so that a later start can
 * register it again.
 */
package app.cyvevel.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.system.OsConstants;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.WIFIState;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides only Android facilities to libbox: physical network observation and VpnService
 * socket protection.
 */
final class AndroidPlatform implements AutoCloseable {
	private final LineVpnService service;
	private final ConnectivityManager cm;
	/**
	 * Keeps the callback from being registered twice. close resets it.
	 */
	private boolean registered;
	/**
	 * Null means update still sets the underlying networks but reports nothing to libbox.
	 */
	private volatile InterfaceUpdateListener listener;
	/**
	 * Last network chosen by update, or null when none qualifies.
	 */
	private volatile Network underlying;
	/**
	 * onLost passes the departing network so that update skips it even if ConnectivityManager
	 * still lists it. The other callbacks exclude nothing.
	 */
	private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
		@Override public void onAvailable(Network network) { update(null); }
		@Override public void onLost(Network network) { update(network); }
		@Override public void onCapabilitiesChanged(Network network, NetworkCapabilities c) { update(null); }
		@Override public void onLinkPropertiesChanged(Network network, LinkProperties lp) { update(null); }
	};

	AndroidPlatform(LineVpnService service) {
		this.service = service;
		this.cm = service.getSystemService(ConnectivityManager.class);
	}

	/**
	 * Proxy dispatches by method name alone, so overloads would share a case. equals, hashCode and
	 * toString also pass through this handler and use proxy identity. Any other unlisted method
	 * throws UnsupportedOperationException.
	 */
	PlatformInterface create() {
		return (PlatformInterface) Proxy.newProxyInstance(PlatformInterface.class.getClassLoader(),
			new Class[]{PlatformInterface.class}, (proxy, method, args) -> switch (method.getName()) {
				case "openTun" -> service.openTun();
				case "usePlatformAutoDetectInterfaceControl" -> true;
				case "autoDetectInterfaceControl" -> {
					// args[0] is the socket descriptor. VpnService.protect keeps the socket
					// outside the tunnel, and a false result throws so libbox sees the failure
					// instead of sending traffic into its own VPN.
					if (!service.protect(((Integer) args[0]).intValue())) throw new IllegalStateException("Cannot protect transport socket");
					yield null;
				}
				case "startDefaultInterfaceMonitor" -> {
					// The listener is stored before the immediate update, so libbox gets the
					// current default interface at once rather than at the next network event.
					listener = (InterfaceUpdateListener) args[0];
					start();
					update(null);
					yield null;
				}
				case "closeDefaultInterfaceMonitor" -> {
					// Only drops the listener. The callback stays registered until close, so
					// update keeps setting underlying networks.
					listener = null;
					yield null;
				}
				case "getInterfaces" -> interfaces();
				case "underNetworkExtension", "includeAllNetworks", "usePlatformShell", "usePlatformBridge" -> false;
				case "readWIFIState" -> new WIFIState("", "");
				case "clearDNSCache", "closeNeighborMonitor", "cancelNotification", "sendNotification",
					"registerMyInterface", "localDNSTransport" -> null;
				case "tailscaleHostname" -> "cyvevel-android";
				case "equals" -> proxy == args[0];
				case "hashCode" -> System.identityHashCode(proxy);
				case "toString" -> "CyvevelAndroidPlatform";
				default -> throw new UnsupportedOperationException("Platform feature is disabled: " + method.getName());
			});
	}

	private synchronized void start() {
		if (registered) return;
		// The request matches only internet-capable, non-VPN networks, so this VPN's own network
		// never fires the callback.
		cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), callback);
		registered = true;
	}

	private boolean physical(Network n) {
		NetworkCapabilities c = cm.getNetworkCapabilities(n);
		// Null capabilities, for example for a network that is already gone, count as not
		// physical.
		return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
			&& c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	/**
	 * The system active network is kept unless it is null, equals lost, or is not physical.
	 * Otherwise every other physical network is scored: validated adds 100 and Wi-Fi adds 10.
	 * Validated cellular (100) therefore beats unvalidated Wi-Fi (10), and validated Wi-Fi scores
	 * 110. Because the comparison is strict, the first network in getAllNetworks order wins a tie,
	 * and best stays null when nothing qualifies.
	 */
	private synchronized void update(Network lost) {
		Network active = cm.getActiveNetwork();
		if (active == null || active.equals(lost) || !physical(active)) {
			// Prefer validated networks, then Wi-Fi.
			Network best = null;
			int score = -1;
			for (Network n : cm.getAllNetworks()) {
				if (n.equals(lost) || !physical(n)) continue;
				NetworkCapabilities c = cm.getNetworkCapabilities(n);
				if (c == null) continue;
				int value = (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 100 : 0) +
					(c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 10 : 0);
				if (value > score) {
					score = value;
					best = n;
				}
			}
			active = best;
		}
		underlying = active;
		// An empty array, unlike null, tells Android that the VPN has no underlying network.
		service.setUnderlyingNetworks(active == null ? new Network[0] : new Network[]{active});
		// The volatile field is read once, so a concurrent closeDefaultInterfaceMonitor cannot
		// null it between the check and the calls.
		InterfaceUpdateListener current = listener;
		if (current == null) return;
		try {
			// The name is resolved through java.net to get the OS interface index. The values ""
			// and -1 report no default interface. Metered is true only when capabilities exist and
			// lack NOT_METERED.
			LinkProperties properties = active == null ? null : cm.getLinkProperties(active);
			java.net.NetworkInterface iface = properties == null || properties.getInterfaceName() == null ? null :
				java.net.NetworkInterface.getByName(properties.getInterfaceName());
			if (iface == null) current.updateDefaultInterface("", -1, false, false);
			else {
				NetworkCapabilities c = cm.getNetworkCapabilities(active);
				current.updateDefaultInterface(iface.getName(), iface.getIndex(),
					c != null && !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), false);
			}
		} catch (Exception ignored) {
			// Any failure, such as a SocketException from getByName, is reported the same way as
			// having no interface.
			current.updateDefaultInterface("", -1, false, false);
		}
	}

	/**
	 * Builds the list eagerly, one entry per physical network that has link properties, an
	 * interface name and capabilities and whose interface java.net can resolve. Other networks are
	 * skipped silently.
	 */
	private NetworkInterfaceIterator interfaces() throws Exception {
		List<NetworkInterface> result = new ArrayList<>();
		for (Network network : cm.getAllNetworks()) {
			if (!physical(network)) continue;
			LinkProperties properties = cm.getLinkProperties(network);
			NetworkCapabilities caps = cm.getNetworkCapabilities(network);
			if (properties == null || properties.getInterfaceName() == null || caps == null) continue;
			java.net.NetworkInterface source = java.net.NetworkInterface.getByName(properties.getInterfaceName());
			if (source == null) continue;
			NetworkInterface item = new NetworkInterface();
			item.setName(source.getName());
			item.setIndex(source.getIndex());
			// An MTU of zero or less falls back to 1500.
			item.setMTU(source.getMTU() > 0 ? source.getMTU() : 1500);
			// UP and RUNNING are always set. Loopback, multicast and point-to-point are copied
			// from java.net.
			int flags = OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
			if (source.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
			if (source.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
			if (source.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
			item.setFlags(flags);
			// libbox interface types: 0 Wi-Fi, 1 cellular, 2 Ethernet, 3 other
			item.setType(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0 :
				caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 :
					caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 :
						3);
			item.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
			List<String> addresses = new ArrayList<>();
			for (InterfaceAddress address : source.getInterfaceAddresses()) {
				String host = address.getAddress().getHostAddress();
				// A scoped address such as fe80::1%wlan0 is cut at % and given its prefix length,
				// giving fe80::1/64.
				if (host != null) addresses.add(host.split("%", 2)[0] + "/" + address.getNetworkPrefixLength());
			}
			item.setAddresses(strings(addresses));
			List<String> dns = new ArrayList<>();
			for (InetAddress address : properties.getDnsServers()) if (address.getHostAddress() != null) dns.add(address.getHostAddress());
			item.setDNSServer(strings(dns));
			List<String> gateways = new ArrayList<>();
			for (RouteInfo route : properties.getRoutes()) {
				InetAddress gateway = route.getGateway();
				if (route.isDefaultRoute() && gateway != null && !gateway.isAnyLocalAddress() && gateway.getHostAddress() != null)
					gateways.add(gateway.getHostAddress());
			}
			item.setGateway(strings(gateways));
			result.add(item);
		}
		Iterator<NetworkInterface> iterator = result.iterator();
		return new NetworkInterfaceIterator() {
			@Override public boolean hasNext() { return iterator.hasNext(); }
			@Override public NetworkInterface next() { return iterator.next(); }
		};
	}

	/**
	 * len reports the whole list size however far iteration has gone. The iterator reads the given
	 * list directly.
	 */
	static StringIterator strings(List<String> values) {
		Iterator<String> it = values.iterator();
		return new StringIterator() {
			@Override public int len() { return values.size(); }
			@Override public boolean hasNext() { return it.hasNext(); }
			@Override public String next() { return it.next(); }
		};
	}

	@Override
	public synchronized void close() {
		listener = null;
		if (registered) {
			cm.unregisterNetworkCallback(callback);
			registered = false;
		}
	}
}
