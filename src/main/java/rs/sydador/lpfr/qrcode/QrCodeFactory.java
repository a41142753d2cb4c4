/*
 * Keeps one registered QR code handler class and creates a new instance of it by reflection on
 * each request. Handler classes register themselves from their static initializers, as
 * QrCodeGeneric does, so register must run before getInstance. Each getInstance call builds a
 * separate object through the class's constructor taking a Context.
 */
package rs.sydador.lpfr.qrcode;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

public class QrCodeFactory {
  
  private static final Logger logger = LoggerFactory.getLogger(QrCodeFactory.class);

  private static class Handler {
    Class<? extends QrCodeHandler> clazz;
    public Handler(Class<? extends QrCodeHandler> clazz) {
      this.clazz = clazz;
    }
  }

  /**
   * Holds only the last registered class, because each register call replaces it. It stays null
   * until register runs, so getInstance would then throw a NullPointerException.
   */
  private static Handler handler;
  
  /**
   * Register handler
   * @param clazz Handler class
   */
  public static void register(Class<? extends QrCodeHandler> clazz) {
    logger.debug("Registered qrcode handler {}", clazz.getName());
    handler = new Handler(clazz); 
  }
  
  /**
   * Get handler instance
   * @return QR code handler instance
   */
  public static QrCodeHandler getInstance(Context context) {
    try {
      return handler.clazz.getDeclaredConstructor(Context.class).newInstance(context);
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      // Reflection failures, including a class without a Context constructor, are rethrown as
      // unchecked exceptions.
      throw new RuntimeException(e);
    }
  }

}
