/* Host stand-in for the device keystore: an in-memory java.security.Provider named "AndroidKeyStore" (KeyStore,
 * KeyPairGenerator "EC", KeyGenerator "AES" taking KeyGenParameterSpec), since Robolectric has none. Keys live for the JVM. */
package app.cyvevel.vpn.host;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DeviceKeyStore extends Provider {
	private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
	private static final Map<String, PublicKey> PUBLIC = new ConcurrentHashMap<>();

	private DeviceKeyStore() {
		super("AndroidKeyStore", "1.0", "Device keystore stand-in");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
		putService(new Service(this, "KeyPairGenerator", "EC", Pairs.class.getName(), null, null));
		putService(new Service(this, "KeyGenerator", "AES", Secrets.class.getName(), null, null));
	}

	static void install() {
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
	}

	/** KeyGenParameterSpec is read by reflection: the sandbox that made it may have its own copy of the class. */
	private static Object spec(AlgorithmParameterSpec spec, String getter) throws InvalidAlgorithmParameterException {
		try {
			return spec.getClass().getMethod(getter).invoke(spec);
		} catch (ReflectiveOperationException e) {
			throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
		}
	}

	public static final class Pairs extends KeyPairGeneratorSpi {
		private String alias;
		private AlgorithmParameterSpec curve;

		@Override public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec expected");
		}

		@Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
			alias = (String) spec(spec, "getKeystoreAlias");
			curve = (AlgorithmParameterSpec) spec(spec, "getAlgorithmParameterSpec");
		}

		/**
		 * Keys come from the software EC generator, so the private key is exportable: its
		 * getEncoded gives bytes, where the Android keystore returns null.
		 */
		@Override public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
				generator.initialize(curve);
				KeyPair pair = generator.generateKeyPair();
				KEYS.put(alias, pair.getPrivate());
				PUBLIC.put(alias, pair.getPublic());
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class Secrets extends KeyGeneratorSpi {
		private String alias;
		private int size;

		@Override protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec expected");
		}

		@Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
			alias = (String) spec(spec, "getKeystoreAlias");
			size = (Integer) spec(spec, "getKeySize");
		}

		@Override protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec expected");
		}

		@Override protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(size);
				SecretKey key = generator.generateKey();
				KEYS.put(alias, key);
				return key;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Carries the public key of a key pair, which is all the app reads of the certificate. */
	private static final class PublicKeyCertificate extends Certificate {
		private final PublicKey key;

		PublicKeyCertificate(PublicKey key) {
			super("X.509");
			this.key = key;
		}

		/**
		 * The Android keystore stores a self-signed X.509 certificate per pair; here the encoding
		 * is the bare public key and both verify methods accept any key.
		 */
		@Override public byte[] getEncoded() { return key.getEncoded(); }
		@Override public void verify(PublicKey key) {}
		@Override public void verify(PublicKey key, String provider) {}
		@Override public String toString() { return "Certificate for " + key; }
		@Override public PublicKey getPublicKey() { return key; }
	}

	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return certificate == null ? null : new Certificate[]{certificate};
		}
		@Override public Certificate engineGetCertificate(String alias) {
			PublicKey key = PUBLIC.get(alias);
			return key == null ? null : new PublicKeyCertificate(key);
		}
		/**
		 * Always null here; the Android keystore gives the entry's creation date.
		 */
		@Override public Date engineGetCreationDate(String alias) { return null; }
		/**
		 * The Android keystore accepts imported keys; this stub throws for every import.
		 */
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
			PUBLIC.remove(alias);
		}
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(java.io.OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
		/**
		 * Ignores its arguments; the Android keystore throws on a non-null stream or password.
		 */
		@Override public void engineLoad(java.io.InputStream stream, char[] password) {}
	}
}
