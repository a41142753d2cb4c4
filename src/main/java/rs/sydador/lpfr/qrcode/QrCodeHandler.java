/*
 * Base for QR generators; subclasses need a Context constructor for QrCodeFactory.
 */
package rs.sydador.lpfr.qrcode;

import rs.sydador.lpfr.system.Context;

public abstract class QrCodeHandler {
  
  public QrCodeHandler(Context context) {}

  public abstract String generate(String data);

}
