/*
 * Builds TLS contexts whose client key comes from a smart card through the JDK SunPKCS11 provider.
 * The constructor configures a provider from inline config text that names the native library
 * given by LPFR_PKCS11_LIB. It puts that provider first in the provider list and opens its key
 * store through a callback that answers with the secure element PIN. The nested handler supplies
 * the PIN whenever the key store asks for a password.
 */
package rs.sydador.lpfr.security.provider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

public class SslContextProviderSunPkcs11 extends SslContextProvider {

  private static final Logger logger = LoggerFactory.getLogger(SslContextProviderSunPkcs11.class);

  static {
    SslContextProviderFactory.register(SslContextProvider.PROVIDER_SUN_PKCS11, SslContextProviderSunPkcs11.class);
  }

  public SslContextProviderSunPkcs11(Context context) throws GeneralSecurityException {
    super(context);
    
    logger.debug("Initializing PKCS11 auth provider");

    // A configured SunPKCS11 provider is named "SunPKCS11-" followed by the config name, here
    // SmartCard. A provider left from an earlier construction is therefore removed before the new
    // one is installed.
    if (Security.getProvider("SunPKCS11-SmartCard") != null) {
      Security.removeProvider("SunPKCS11-SmartCard");
    }
    // If LPFR_PKCS11_LIB is unset, string concatenation makes the library line read "null".
    String configString = "name = SmartCard\nlibrary = " + System.getProperty("LPFR_PKCS11_LIB") + "\nslot = -1";
    // The leading "--" makes configure read the argument as config text rather than as a file
    // path.
    Provider provider = Security.getProvider("SunPKCS11").configure("--" + configString);
    // Position 1 gives this provider the highest priority in later algorithm lookups.
    Security.insertProviderAt(provider, 1);

    // The NewSunX509 key manager accepts KeyStoreBuilderParameters, so the PKCS11 key store can
    // get its PIN through the callback instead of a fixed password.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("NewSunX509");
    KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider,
    new KeyStore.CallbackHandlerProtection(
      new KeyStoreSecureElementPinCallbackHandler(context.secureElementService.getPin()))
    );
    kmf.init(new KeyStoreBuilderParameters(builder));


    X509TrustManager[] trustManager = buildAllTrustManager();
    // Only the client-certificate context carries key managers; the other context shares the trust
    // managers but has no client key.
    sslContextClientCertificateAuth = SSLContext.getInstance("TLS");
    sslContextClientCertificateAuth.init(kmf.getKeyManagers(), trustManager, null);
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, trustManager, null);
  }

  /**
   * Answers each PasswordCallback with the stored PIN; any other callback type aborts the whole
   * request with UnsupportedCallbackException.
   */
  private static class KeyStoreSecureElementPinCallbackHandler implements CallbackHandler {

    private final String pin;

    public KeyStoreSecureElementPinCallbackHandler(String pin) {
      this.pin = pin;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
      for (Callback cb : callbacks) {
        if (cb instanceof PasswordCallback) {
          PasswordCallback pcb = (PasswordCallback)cb;
          // A new char array is built from the PIN string for each callback.
          pcb.setPassword(pin.toCharArray());
        } else {
          throw new UnsupportedCallbackException(callbacks[0]);
        }
      }
    }
  }
}
