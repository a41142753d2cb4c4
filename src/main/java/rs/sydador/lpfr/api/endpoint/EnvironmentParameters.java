/*
 * Authenticated GET endpoint that returns the tax core configuration held by the tax core service.
 * Before reading it, the secure element must be ready and a PIN must have been provided. Each
 * failed check is logged and reported through Utils.raiseApiErrorBadRequestResponse with a simple
 * error of SmartCardNotPresent or PinCodeRequired.
 */
package rs.sydador.lpfr.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.model.taxcore.ConfigurationResponse;
import rs.sydador.lpfr.system.Utils;

@Secured
@Path("/api/v3/{environment-parameters : (?i)environment-parameters}")
public class EnvironmentParameters {
    private final static Logger logger = LoggerFactory.getLogger(EnvironmentParameters.class);
    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ConfigurationResponse get() {
        // The card check comes first, so a missing card is reported before any PIN problem.
        if (!context.secureElementService.isReady()) {
            logger.warn("Smart card is not present ready");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.SmartCardNotPresent));
        }
        if (!context.secureElementService.isPinProvided()) {
            logger.warn("Pin required");
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.PinCodeRequired));
        }
        return context.taxCoreService.getConfigurationResponse();
    }
}
