/*
 * Authenticated GET endpoint at /api/v3/attention, whose path regex also matches any letter case.
 * It returns an empty body, so a success reply carries no data beyond its status.
 */
package rs.sydador.lpfr.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;

@Secured
@Path("/api/v3/{attention : (?i)attention}")
public class Attention {
    private final static Logger logger = LoggerFactory.getLogger(Attention.class);

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String get() {

        return "";
    }
}
