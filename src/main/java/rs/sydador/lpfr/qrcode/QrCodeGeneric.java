/*
 * Turns a string into a QR code image and returns that image as a base64 string of GIF bytes. The
 * ZXing writer builds a bit matrix at the configured width and height. Each set module becomes a
 * black pixel and each clear one a white pixel, and the GIF encoder writes those pixels into an
 * in-memory stream. Loading the class registers it with QrCodeFactory.
 */
package rs.sydador.lpfr.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

public class QrCodeGeneric extends QrCodeHandler {

  private static final Logger logger = LoggerFactory.getLogger(QrCodeGeneric.class);
  
  private final Context context;

  static {
    QrCodeFactory.register(QrCodeGeneric.class);
  }

  public QrCodeGeneric(Context context) {
    super(context);
    this.context = context;
  }

  public String generate(String data) {
    long startTs = System.currentTimeMillis();
    
    try(ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      Map<EncodeHintType, String> hints = new HashMap<>();
      // Uses the lowest error correction level and no quiet-zone margin, so the configured size is
      // spent on data modules.
      hints.put(EncodeHintType.ERROR_CORRECTION, "L");
      hints.put(EncodeHintType.MARGIN, "0");
      
      BitMatrix matrix = new MultiFormatWriter().encode(data, 
          BarcodeFormat.QR_CODE,
          context.configService.settings.qrCodeWidth, context.configService.settings.qrCodeHeight, hints); 
      
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      // The array is indexed row first, as [y][x], which is the layout handed to the GIF encoder.
      int[][] rgbData = new int[height][width];
      final int BLACK = 0xFF000000;
      final int WHITE = 0xFFFFFFFF;

      for(int y = 0; y < height; y++) {
        for(int x = 0; x < width; x++) {
          boolean pixel = matrix.get(x, y);
          rgbData[y][x] = pixel ? BLACK : WHITE;
        }
      }

      GifEncoder gifEncoder = new GifEncoder(os, width, height, 0);
      gifEncoder.addImage(rgbData, new ImageOptions());
      gifEncoder.finishEncoding();
      
      return Utils.base64encode(os.toByteArray());
    } catch(Exception e) {
      logger.error("Exception", e);
    } finally {
      // The timing is logged on both success and failure, because it runs in finally.
      logger.info("QR code generated in {}ms", System.currentTimeMillis() - startTs);
    }
    // Reached only after an exception, so callers get an empty string instead of an error.
    return "";
  }
}
