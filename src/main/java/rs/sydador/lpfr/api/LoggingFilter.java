/*
 * Response filter that writes one debug log line per request once the response status is known.
 * The line holds the HTTP method, the absolute request URI and the final status code, and the
 * filter changes neither context.
 */
package rs.sydador.lpfr.api;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingFilter implements ContainerResponseFilter {
    private static final Logger logger = LoggerFactory.getLogger(LoggingFilter.class);

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        logger.debug("Request: {} {} - HTTP {}", requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath(),
                responseContext.getStatus());
    }
}
