/* Stand-in for the tunnel engine library (io.nekohasekai.libbox), which no registry serves: only the members the app calls. */
package io.nekohasekai.libbox;

/** One physical interface as the platform describes it to the engine. */
public final class NetworkInterface {
	private String name;
	private int index;
	private int mtu;
	private int flags;
	private int type;
	private boolean metered;
	private StringIterator addresses;
	private StringIterator dnsServer;
	private StringIterator gateway;

	public void setName(String value) { name = value; }
	public void setIndex(int value) { index = value; }
	public void setMTU(int value) { mtu = value; }
	public void setFlags(int value) { flags = value; }
	public void setType(int value) { type = value; }
	public void setMetered(boolean value) { metered = value; }
	public void setAddresses(StringIterator value) { addresses = value; }
	public void setDNSServer(StringIterator value) { dnsServer = value; }
	public void setGateway(StringIterator value) { gateway = value; }
	public String getName() { return name; }
}
