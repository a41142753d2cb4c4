/*
 * Maps provider names to provider classes and creates instances by reflection. Provider classes
 * add themselves through register in their static initializers, so a class must be loaded before
 * its name can be resolved. Names are upper-cased on both register and lookup, so "gids" and
 * "Gids" match. Registering the same name again replaces the earlier class.
 */
package rs.sydador.lpfr.security.provider;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

public class SslContextProviderFactory {

  private static final Logger logger = LoggerFactory.getLogger(SslContextProviderFactory.class);

  private static final Map<String, Class<? extends SslContextProvider>> handlers = new HashMap<>();

  public static void register(String name, Class<? extends SslContextProvider> clazz) {
    logger.debug("Registered ssl context provider {}", name);
    handlers.put(name.toUpperCase(), clazz);
  }

  public static SslContextProvider getInstancePkcs11(Context context) throws GeneralSecurityException {
    // The property check is case-sensitive: only the exact value "SunPkcs11" selects the PKCS11
    // provider. Any other value, such as "sunpkcs11", or an unset property falls back to Gids.
    if (
      SslContextProvider.PROVIDER_SUN_PKCS11.equals(System.getProperty("LPFR_SECURITY_PROVIDER"))
    ) {
      return getInstance(SslContextProvider.PROVIDER_SUN_PKCS11, context);
    }
    return getInstance(SslContextProvider.PROVIDER_GIDS, context);
  }

  public static SslContextProvider getInstance(String name, Context context)
      throws GeneralSecurityException {
    Class<? extends SslContextProvider> handler = handlers.get(name.toUpperCase());
    if (handler != null) {
      logger.debug(String.format("Using ssl context provider: %s", name.toLowerCase()));
      try {
        // Every call constructs a new provider, so its TLS contexts are rebuilt each time.
        return handler.getDeclaredConstructor(Context.class)
        .newInstance(context);
      } catch (
        InstantiationException
        | IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException ex
      ) {
        throw new RuntimeException(ex); 
      }
    }
    // An unknown or not-yet-registered name throws rather than falling back to the default
    // provider.
    throw new RuntimeException("Unsupported ssl context provider: " + name);
  }
}
