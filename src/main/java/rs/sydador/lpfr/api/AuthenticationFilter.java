/*
 * Request filter that authenticates calls to resources marked with the Secured binding, run at the
 * JAX-RS authentication priority. filter first decides whether authentication applies at all, from
 * the configured API key and whether the client address is local. It then asks
 * parseAuthorizationHeader to classify the credentials as a session cookie, Basic, Bearer or none.
 * Each scheme is checked against the configuration service settings or the API service's sessions,
 * and a failure is logged with the client address and thrown as NotAuthorizedException, which
 * ExceptionHandler turns into a 401.
 */
package rs.sydador.lpfr.api;

import java.io.IOException;
import java.net.InetAddress;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Utils;

/**
 * Putting Secured on the filter itself binds it only to resources that carry the same annotation.
 */
@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);
    @Context
    private rs.sydador.lpfr.system.Context context;
    @Context
    private HttpServletRequest httpServletRequest;

    private enum Scheme {None, Basic, Bearer, Session}

    /**
     * Mutable result of parsing: only the fields for the chosen scheme are set, and the others
     * stay null.
     */
    private static class AuthorizationScheme {
        Scheme scheme;
        String username;
        String password;
        String token;
        String sessionId;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // A null or empty API key turns authentication off for every client, local or remote.
        if (context.configService.settings.apiKey == null || context.configService.settings.apiKey.isEmpty()) {
            return;
        }

        InetAddress clientAddress = InetAddress.getByName(httpServletRequest.getRemoteAddr());
        // Wildcard and loopback addresses count as local, and each group has its own switch; a
        // group whose switch is off passes without any credentials.
        boolean isLocalhostClient = clientAddress.isAnyLocalAddress() || clientAddress.isLoopbackAddress();

        if ((isLocalhostClient && !context.configService.settings.authorizeLocalClients) ||
                (!isLocalhostClient && !context.configService.settings.authorizeRemoteClients)) {
            return;
        }

        AuthorizationScheme authorizationScheme = parseAuthorizationHeader(requestContext);

        // The presented token is hashed and compared exactly with the stored apiKey, so the
        // setting has to hold the hashed form.
        if (authorizationScheme.scheme == Scheme.Bearer) {
            String apiKeyHash = Utils.hash(authorizationScheme.token);
            if (!apiKeyHash.equals(context.configService.settings.apiKey)) {
                logger.warn("Client {} unauthorized: invalid API-Key specified in Authorization header",
                        httpServletRequest.getRemoteAddr());
                throw new NotAuthorizedException("Not authorized");
            }
        } else if (authorizationScheme.scheme == Scheme.Basic) {
            String passwordHash = Utils.hash(authorizationScheme.password);
            // The username must match exactly, while the hashed password is compared with the
            // stored one ignoring case.
            if (!authorizationScheme.username.equals(context.configService.settings.username) ||
                    !passwordHash.equalsIgnoreCase(context.configService.settings.password)) {
                logger.warn("Client {} unauthorized: invalid username and/or password in Authorization header",
                        httpServletRequest.getRemoteAddr());
                throw new NotAuthorizedException("Not authorized");
            }
        } else if (authorizationScheme.scheme == Scheme.Session) {
            if (!context.apiService.sessionExists(authorizationScheme.sessionId)) {
                logger.warn("Client {} unauthorized: invalid session id",
                        httpServletRequest.getRemoteAddr());
                throw new NotAuthorizedException("Not authorized");
            }
        } else {
            // Scheme None, from a missing, malformed or unparseable header, is always rejected.
            logger.warn("Client {} unauthorized: missing or invalid Authorization header",
                    httpServletRequest.getRemoteAddr());
            throw new NotAuthorizedException("Not authorized");
        }
    }

    private AuthorizationScheme parseAuthorizationHeader(ContainerRequestContext requestContext) {
        AuthorizationScheme authorizationScheme = new AuthorizationScheme();
        authorizationScheme.scheme = Scheme.None;

        try {
            // Extract cookies
            Cookie cookie = requestContext.getCookies().get("sessionId");
            // A sessionId cookie takes precedence over any Authorization header sent with it.
            if (cookie != null) {
                authorizationScheme.scheme = Scheme.Session;
                authorizationScheme.sessionId = cookie.getValue();
                return authorizationScheme;
            }

            // Extract authentication information from Authorization header
            String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
            // Splitting on single spaces means the header needs exactly one space: "Bearer  abc"
            // with two spaces yields three parts and stays None.
            String[] parts = (authorizationHeader != null) ? authorizationHeader.split(" ") : new String[0];

            if ((parts.length == 2) && (parts[0].equalsIgnoreCase(Scheme.Basic.toString()))) {

                // Authentication with username and password
                String userPass = new String(Utils.base64decode(parts[1]));
                String[] userPassParts = userPass.split(":");
                // A password containing ':' gives more than two parts, and "user:" gives only one,
                // so both leave the scheme at None.
                if (userPassParts.length == 2) {
                    authorizationScheme.scheme = Scheme.Basic;
                    authorizationScheme.username = userPassParts[0];
                    authorizationScheme.password = userPassParts[1];
                }

            } else if ((parts.length == 2) && (parts[0].equalsIgnoreCase(Scheme.Bearer.toString()))) {

                // Authorization with token
                authorizationScheme.scheme = Scheme.Bearer;
                authorizationScheme.token = parts[1];

            }
        } catch (Exception e) {
            logger.warn("Exception", e);
            // Any exception while parsing, such as one from decoding, falls back to None, so
            // filter rejects the request instead of failing with an error.
            authorizationScheme.scheme = Scheme.None;
        }

        return authorizationScheme;
    }
}
