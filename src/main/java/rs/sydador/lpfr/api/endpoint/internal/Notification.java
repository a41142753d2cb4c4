/*
 * Secured JAX-RS endpoint that takes a JSON NotificationRequest by POST, passes its message to the
 * notification service as the custom notification, and replies 200 with no body.
 */
package rs.sydador.lpfr.api.endpoint.internal;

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
import rs.sydador.lpfr.model.internal.NotificationRequest;
import rs.sydador.lpfr.service.ApiService;

@Secured
@Path("/api/internal/notification")
public class Notification {
    private static final Logger logger = LoggerFactory.getLogger(Notification.class);

    /**
     * This is the application Context, named in full because the injection annotation has the same
     * simple name.
     */
    @Context
    rs.sydador.lpfr.system.Context context;

    static {
        ApiService.registerHandler(Notification.class);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response post(NotificationRequest notificationRequest) throws Exception {
        context.notificationService.setCustomNotification(notificationRequest.message);

        return Response.status(Response.Status.OK).build();
    }
}
