/*
 * Runs the HTTP API and the messaging WebSocket on Jetty and keeps the session ids that logins
 * create. Endpoint classes add themselves to the static handler set from their static blocks.
 * start passes that set to Jersey once, together with the fixed public endpoints and filters. The
 * shared Context is bound for injection into endpoints and handed to each WebSocket. Session ids
 * live in memory and are checked by value.
 */
package rs.sydador.lpfr.service;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.AuthenticationFilter;
import rs.sydador.lpfr.api.ExceptionHandler;
import rs.sydador.lpfr.api.LoggingFilter;
import rs.sydador.lpfr.api.endpoint.Attention;
import rs.sydador.lpfr.api.endpoint.EnvironmentParameters;
import rs.sydador.lpfr.api.endpoint.Pin;
import rs.sydador.lpfr.api.endpoint.Status;
import rs.sydador.lpfr.api.endpoint.internal.MessagingWebSocket;
import rs.sydador.lpfr.system.Context;

/**
 * Serves the API and the messaging WebSocket on Jetty at settings.webserverAddress, and keeps the
 * sessions that logins open.
 */
public class ApiService {
    private static final Logger logger = LoggerFactory.getLogger(ApiService.class);

    public static final String WEBSOCKET_PATH = "/api/internal/messaging";

    /**
     * Static so that class initialisers can fill it before any ApiService exists. Only classes
     * present when start runs are handed to Jersey.
     */
    private static final Set<Class<?>> handlers = ConcurrentHashMap.newKeySet();

    private final Context context;
    /**
     * A concurrent set, because logins and session checks arrive on Jetty's request threads.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public ApiService(Context context) {
        this.context = context;
    }

    /**
     * Internal endpoints call this from their static blocks.
     */
    public static void registerHandler(Class<?> clazz) {
        handlers.add(clazz);
    }

    public void start() throws Exception {
        // The public endpoints and the filters and handlers are listed here, while the internal
        // endpoints come from the handler set.
        ResourceConfig resourceConfig = new ResourceConfig(Attention.class, EnvironmentParameters.class, Pin.class,
                Status.class, AuthenticationFilter.class, LoggingFilter.class, ExceptionHandler.class);
        // Jackson's own exception mappers would answer bad JSON before ExceptionHandler
        resourceConfig.register(JacksonFeature.withoutExceptionMappers());
        resourceConfig.registerClasses(handlers);
        // Makes the shared Context injectable into the endpoints' @Context fields of that type.
        resourceConfig.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(context).to(Context.class);
            }
        });

        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
        handler.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // Creates one MessagingWebSocket per connection, each with the shared context.
                factory.setCreator((request, response) -> new MessagingWebSocket(context));
            }
        }), WEBSOCKET_PATH);

        // Only the host and port of the configured address are used. A setting without a port
        // gives -1, which InetSocketAddress rejects with IllegalArgumentException.
        URI address = URI.create(context.configService.settings.webserverAddress);
        Server server = new Server(new InetSocketAddress(address.getHost(), address.getPort()));
        server.setHandler(handler);
        server.start();
        logger.info("Listening on {}", address);
    }

    public String createSession() {
        // A random UUID, so session ids cannot be guessed from earlier ones.
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        return sessionId;
    }

    public boolean sessionExists(String sessionId) {
        return sessions.contains(sessionId);
    }
}
