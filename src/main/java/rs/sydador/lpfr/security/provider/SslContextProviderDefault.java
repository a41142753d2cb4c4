/*
 * Registers itself under the default name and builds only the ordinary TLS context, using the
 * default trust managers. The client-certificate context is explicitly set to null, so callers
 * asking for it from this provider get null.
 */
package rs.sydador.lpfr.security.provider;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

public class SslContextProviderDefault extends SslContextProvider {

  private static final Logger logger = LoggerFactory.getLogger(SslContextProviderDefault.class);

  static {
    SslContextProviderFactory.register(SslContextProvider.PROVIDER_DEFAULT, SslContextProviderDefault.class);
  }

  public SslContextProviderDefault(Context context) throws GeneralSecurityException {
    super(context);

    logger.debug("Initializing Default auth provider");

    X509TrustManager[] trustManager = buildAllTrustManager();
    sslContext = SSLContext.getInstance("TLS");
    // No key managers or random source are passed here, so the JDK chooses its defaults for both.
    sslContext.init(null, trustManager, null);
    sslContextClientCertificateAuth = null;
  }
}
