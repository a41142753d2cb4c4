/*
 * Base for classes that build two TLS contexts: one for ordinary connections and one that also
 * presents a client certificate. Subclasses fill both protected fields in their constructors, and
 * the getters only return them. A getter therefore returns null for any field a subclass leaves
 * unset. The shared trust manager step uses the JVM's default trust store. The name constants are
 * the keys under which subclasses register with SslContextProviderFactory.
 */
package rs.sydador.lpfr.security.provider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

public abstract class SslContextProvider {

  private static final Logger logger = LoggerFactory.getLogger(SslContextProvider.class);

  public static final String PROVIDER_DEFAULT = "Default";
  public static final String PROVIDER_GIDS = "Gids";
  public static final String PROVIDER_SUN_PKCS11 = "SunPkcs11";

  protected SSLContext sslContext;
  protected SSLContext sslContextClientCertificateAuth;

  public SslContextProvider(Context context) {
  }

  public SSLContext getSslContext() {
    return sslContext;
  }

  public SSLContext getSslContextClientCertificateAuth() {
    return sslContextClientCertificateAuth;
  }

  public Cipher getRsaCipher() throws Exception {
    return Cipher.getInstance("RSA/ECB/PKCS1Padding");
  }

  protected X509TrustManager[] buildAllTrustManager() {
    logger.debug("Using default server certificate validation");
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the JVM's default trusted certificates.
      tmf.init((KeyStore) null);
      List<X509TrustManager> trustManagers = new ArrayList<>();
      // Only X509 trust managers are kept, matching the array type that subclasses pass to
      // SSLContext.init.
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          trustManagers.add((X509TrustManager) tm);
        }
      }
      return trustManagers.toArray(new X509TrustManager[0]);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

}
