/*
 * Builds TLS contexts whose client key comes from a secure element through a custom security
 * provider. The static block calls GidsPrivateKey.generateKey before registering with
 * SslContextProviderFactory. Each construction replaces the provider installed under the Gids name
 * with a new one tied to the given context. It then unlocks the key store with the secure element
 * PIN and builds both contexts on Conscrypt.
 */
package rs.sydador.lpfr.security.provider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.security.provider.gids.GidsPrivateKey;
import rs.sydador.lpfr.security.provider.gids.GidsProvider;
import rs.sydador.lpfr.system.Context;

public class SslContextProviderGids extends SslContextProvider {

  private static final Logger logger = LoggerFactory.getLogger(SslContextProviderGids.class);

  static {
    GidsPrivateKey.generateKey();
    SslContextProviderFactory.register(SslContextProvider.PROVIDER_GIDS, SslContextProviderGids.class);
  }

  public SslContextProviderGids(Context context) throws GeneralSecurityException {
    super(context);

    logger.debug("Initializing Gids auth provider");

    if (Security.getProvider(SslContextProvider.PROVIDER_GIDS) != null) {
      // Security.addProvider ignores a provider whose name is already installed, so the old one is
      // removed first to let the new context-bound instance be added.
      Security.removeProvider(SslContextProvider.PROVIDER_GIDS);
    }
    Provider provider = new GidsProvider(context);
    Security.addProvider(provider);
  
    // Both types are looked up by name among the installed providers, which is why the provider is
    // added before these calls.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(SslContextProvider.PROVIDER_GIDS);
    KeyStore ks = KeyStore.getInstance("GidsKeyStore");
    kmf.init(ks, context.secureElementService.getPin().toCharArray());

    X509TrustManager[] trustManager = buildAllTrustManager();
    // Only the client-certificate context gets key managers. Each context uses its own new
    // Conscrypt provider instead of the JDK TLS implementation.
    sslContextClientCertificateAuth = SSLContext.getInstance("TLS", Conscrypt.newProvider());
    sslContextClientCertificateAuth.init(kmf.getKeyManagers(), trustManager, null);
    sslContext = SSLContext.getInstance("TLS", Conscrypt.newProvider());
    sslContext.init(null, trustManager, null);
  }
}
