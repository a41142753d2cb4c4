/*
 * Accepts a JSON login and opens a session. The username must equal the configured one exactly,
 * while the password is hashed with Utils.hash and compared to the stored value ignoring case. On
 * success ApiService creates the session id, which goes back in a cookie. The class adds itself to
 * the API through its static block, which runs when Lpfr.start loads it by name.
 */
package rs.sydador.lpfr.api.endpoint.internal;

import javax.ws.rs.Consumes;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.internal.LoginRequest;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.system.Utils;

/**
 * Opens a session for the username and password in the settings; the sessionId cookie carries it.
 */
@Path("/api/internal/login")
public class Login {
    private static final Logger logger = LoggerFactory.getLogger(Login.class);

    /**
     * Injected from the instance that ApiService binds to this type.
     */
    @Context
    rs.sydador.lpfr.system.Context context;

    static {
        ApiService.registerHandler(Login.class);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response post(LoginRequest loginRequest) {
        // The null checks come first so a request missing either field is refused instead of
        // failing inside equals or hash.
        if (loginRequest.username == null || loginRequest.password == null
                || !loginRequest.username.equals(context.configService.settings.username)
                || !Utils.hash(loginRequest.password).equalsIgnoreCase(context.configService.settings.password)) {
            logger.warn("Login refused for {}", loginRequest.username);
            throw new NotAuthorizedException("Not authorized");
        }
        // Path "/", no domain or comment, DEFAULT_MAX_AGE so the cookie lasts for the browser
        // session, not marked secure, and HttpOnly so page scripts cannot read it.
        NewCookie cookie = new NewCookie("sessionId", context.apiService.createSession(), "/", null, null,
                NewCookie.DEFAULT_MAX_AGE, false, true);
        return Response.ok().cookie(cookie).build();
    }
}
