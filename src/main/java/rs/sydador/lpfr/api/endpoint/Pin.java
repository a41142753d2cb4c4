/*
 * Accepts a PIN by POST and tries to unlock the secure element with it. post strips optional JSON
 * quotes, then verifyPin validates the input and the device state before talking to the card. The
 * resulting ESDC status code is sent back as a quoted string, with 200 for PinOk and 423 for any
 * other code.
 */
package rs.sydador.lpfr.api.endpoint;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.smartcard.SmartCardException;

@Secured
@Path("/api/v3/{pin : (?i)pin}")
public class Pin {
    private final static Logger logger = LoggerFactory.getLogger(Pin.class);
    @Context
    rs.sydador.lpfr.system.Context context;

    @POST
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response post(String pin) {
        // Get rid of quotes around pin
        if (pin.length() > 1 && pin.charAt(0) == '\"' && pin.charAt(pin.length() - 1) == '\"') {
            // A JSON string body such as "1234" arrives with its quotes; a lone quote character
            // has length 1 and is left unchanged.
            pin = pin.substring(1, pin.length() - 1);
        }
        String result = verifyPin(pin);
        logger.debug("Result: {}", result);
        int statusCode = result.equals(StatusCodes.PinOk) ? 200 : 423;
        // The code is wrapped in quotes so that the body reads as a JSON string.
        return Response.status(statusCode).entity("\"" + result + "\"").build();
    }

    private String verifyPin(String pin) {
        // Checks run in this order, and the first failure wins: no card, unconfigured tax core,
        // empty PIN, then non-digits, so "12a4" gives InvalidDataFormat only when the card and the
        // tax core are ready.
        if (!context.secureElementService.isReady())
            return StatusCodes.SmartCardNotPresent;
        if (context.taxCoreService.isNotReady())
            return StatusCodes.SdcNotConfigured;
        if (pin == null || pin.isEmpty())
            return StatusCodes.FieldRequired;
        if (!pin.matches("[0-9]+"))
            return StatusCodes.InvalidDataFormat;
        try {
            // The applet is selected first, so that the PIN verification goes to it.
            context.secureElementService.selectApplet();
            final int statusCode = context.secureElementService.verifyPin(pin, true);
            // OK is the ISO 7816 success status word 0x9000; any other status word is translated to
            // an ESDC code.
            return statusCode == rs.sydador.lpfr.model.se.StatusCodes.OK ? StatusCodes.PinOk
                    : rs.sydador.lpfr.model.se.StatusCodes.toEsdcStatusCode(statusCode);
        } catch (SmartCardException e) {
            logger.warn("Exception", e);
            // Card communication errors become a status code here, so they get a 423 reply instead
            // of reaching ExceptionHandler.
            return StatusCodes.SecureElementCommunicationFailed;
        }
    }
}
