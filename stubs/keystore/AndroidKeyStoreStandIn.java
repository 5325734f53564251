// Stand-in for the device's AndroidKeyStore (absent under Robolectric): a software provider with KeyStore
// "AndroidKeyStore" (alias -> key, in memory) and KeyGenerator "AES" that stores its key under the alias of the
// KeyGenParameterSpec it is initialised with. install() it inside the sandbox before the app needs it.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers a software KeyStore and AES KeyGenerator under the Android keystore's provider name,
 * both reading and writing two static in-memory maps; keys therefore last only as long as the JVM,
 * whereas the device keystore persists them.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "Software stand-in for the Android keystore");
    service("KeyStore", NAME, Store::new);
    service("KeyGenerator", "AES", AesGenerator::new);
  }

  private void service(String type, String algorithm, Supplier<Object> make) {
    putService(new Service(this, type, algorithm, make.get().getClass().getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return make.get();
      }
    });
  }

  /** Replaces any provider of that name (not at position 1, so the platform's others stay preferred). */
  public static synchronized void install() {
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  /** KeyStore "AndroidKeyStore": secret keys by alias; nothing is loaded or stored from streams. */
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, key);
      CREATED.put(alias, new Date());
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("encoded keys");
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("certificates");
    }
    @Override public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
      CREATED.remove(alias);
    }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  /** KeyGenerator "AES": a random key of the spec's size, kept in the keystore under the spec's alias. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private String mAlias;
    private int mBits = 256;
    private SecureRandom mRandom = new SecureRandom();

    @Override protected void engineInit(SecureRandom random) {
      if (random != null)
        mRandom = random;
    }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      if (!(params instanceof KeyGenParameterSpec spec))
        throw new IllegalArgumentException("KeyGenParameterSpec required");
      mAlias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0)
        mBits = spec.getKeySize();
      engineInit(random);
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      mBits = keySize;
      engineInit(random);
    }

    @Override protected SecretKey engineGenerateKey() {
      if (mBits != 128 && mBits != 192 && mBits != 256)
        throw new IllegalStateException("Unsupported AES key size " + mBits);
      byte[] bytes = new byte[mBits / 8];
      mRandom.nextBytes(bytes);
      // The returned key is a plain SecretKeySpec, so getEncoded gives its raw bytes, and the
      // spec's purposes, block modes and paddings are ignored; Android keystore keys return null
      // from getEncoded and enforce those limits.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      if (mAlias != null) {
        KEYS.put(mAlias, key);
        CREATED.put(mAlias, new Date());
      }
      return key;
    }
  }
}
