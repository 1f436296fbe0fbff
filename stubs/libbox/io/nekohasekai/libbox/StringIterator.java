/* Stand-in for the tunnel engine library (io.nekohasekai.libbox), which no registry serves: only the members the app calls. */
package io.nekohasekai.libbox;

public interface StringIterator {
	int len();
	boolean hasNext();
	String next();
}
