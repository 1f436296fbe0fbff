/* Stand-in for the tunnel engine library (io.nekohasekai.libbox), which no registry serves: only the members the app calls. */
package io.nekohasekai.libbox;

/** What the engine asks of the host platform. */
public interface PlatformInterface {
	int openTun() throws Exception;
	boolean usePlatformAutoDetectInterfaceControl();
	void autoDetectInterfaceControl(int fd) throws Exception;
	void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
	void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
	NetworkInterfaceIterator getInterfaces() throws Exception;
}
