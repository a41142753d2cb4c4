/*
 * Pushes live state to connected WebSocket clients and answers two text requests. Every instance
 * built on the same Context shares one session list, kept in the context's data under
 * SESSIONS_KEY. Only the first instance creates that list and registers callbacks with the lpfr
 * object, the alert service and the secure element service, so each event is broadcast once
 * however many instances exist. Connect and close events add and remove sessions, and every use of
 * the list locks on the list itself. Incoming text is parsed as a JSON Message: a Request whose
 * data is Ping or GetAlerts gets Pong or the current alert sets, and anything else gets an Error
 * message.
 */
package rs.sydador.lpfr.api.endpoint.internal;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.internal.AlertsUpdate;
import rs.sydador.lpfr.model.internal.Message;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.service.AlertService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

@WebSocket
public class MessagingWebSocket {
    private static final Logger logger = LoggerFactory.getLogger(MessagingWebSocket.class);
    /**
     * The key is built from the simple class name, so it reads MessagingWebSocketSessions.
     */
    private static final String SESSIONS_KEY = MessagingWebSocket.class.getSimpleName() + "Sessions";

    private final Context context;
    private final SecureElementService secureElementService;
    private final AlertService alertService;

    /**
     * Every instance on one context holds this same list object, guarded by synchronizing on it.
     */
    private final List<Session> sessions;

    // the session list and callbacks are shared across instances through the context
    public MessagingWebSocket(Context context) {
       this.context = context;

        secureElementService = context.secureElementService;
        alertService = context.alertService;

        // Locking the context makes the check and the creation one step, so two instances built at
        // the same time cannot both create a list and register the callbacks twice.
        synchronized (context) {
            if (context.getData(SESSIONS_KEY) == null) {
                sessions = new LinkedList<>();
                context.addData(SESSIONS_KEY, sessions);

                // These callbacks are bound to the first instance, but they only use the shared
                // list and services taken from the same context, so later instances need no
                // callbacks of their own.
                context.lpfr.registerCallback(this::sendStatusMessageToAllClients);
                context.alertService.registerCallback(this::sendAlertsToAllClients);

                // Only amount sum changes are forwarded to clients; a secure element state change
                // sends nothing from here.
                context.secureElementService.registerCallback(new SecureElementService.Callback() {
                    @Override
                    public void secureElementStateChanged() {

                    }

                    @Override
                    public void secureElementSumChanged() {
                        sendSecureElementAmountSumChangedMessageToAllClients();
                    }
                });
            } else {
                //noinspection unchecked
                sessions = (List<Session>)context.getData(SESSIONS_KEY);
            }
        }
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        logger.debug("Websocket session opened from client {}", session.getRemoteAddress());
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    @OnWebSocketClose
    public void onClose(Session session, int status, String reason) {
        logger.debug("Session closed from client {}, status {}, reason {}", session.getRemoteAddress(), status, reason);
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String messageJson) {
        logger.debug("Received message '{}' from {}", messageJson, session.getRemoteAddress());

        Message message = null;

        try {
            try {
                // Any parse failure, not just an IOException, gets an Error reply, and the method
                // returns at once.
                message = Utils.fromJson(messageJson, Message.class);
            } catch (Exception e) {
                sendMessage(session, new Message(Message.Type.Error, "Invalid message"));
                return;
            }

            // Only Request messages with data are answered. The message is null when the JSON was
            // literally null.
            if (message == null || message.type != Message.Type.Request || message.data == null) {
                sendMessage(session, new Message(Message.Type.Error, "Invalid message"));
            } else {
                // The request name is compared without regard to case, so "ping" and "PING" both
                // get Pong.
                if (message.data.toString().equalsIgnoreCase("Ping")) {
                    sendMessage(session, new Message(Message.Type.Response, "Pong"));
                } else if (message.data.toString().equalsIgnoreCase("GetAlerts")) {
                    sendAlerts(session);
                } else {
                    sendMessage(session, new Message(Message.Type.Error, "Unknown message"));
                }
            }
        } catch (IOException e) {
            // A failed reply is only logged at debug level, and the session stays in the list
            // until its close event arrives.
            logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
        }
    }

    /**
     * Serializes the message to JSON and sends it as text on the session's remote endpoint; an
     * IOException goes to the caller.
     */
    private void sendMessage(Session session, Message message) throws IOException {
        session.getRemote().sendString(Utils.toJson(message));
    }

    private void sendStatusMessageToAllClients() {
        synchronized (sessions) {
            // One message is built and reused for every session. Holding the lock means a
            // concurrent onClose waits until the loop ends, so the LinkedList is never changed
            // while it is being iterated.
            Message message = new Message(Message.Type.StatusUpdate, getStatus());

            for (Session session : sessions) {
                try {
                    sendMessage(session, message);
                } catch (IOException e) {
                    logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
                }
            }
        }
    }

    private void sendSecureElementAmountSumChangedMessageToAllClients() {
        synchronized (sessions) {
            // The amount sum travels as its toString text, not as a number.
            Message message = new Message(Message.Type.AmountSumUpdate, secureElementService.getAmountSumValue().toString());

            for (Session session : sessions) {
                try {
                    sendMessage(session, message);
                } catch (IOException e) {
                    logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
                }
            }
        }
    }

    private void sendAlertsToAllClients() {
        synchronized (sessions) {
            for (Session session : sessions) {
                try {
                    // sendAlerts queries the alert service again for each session, so every client
                    // gets the sets as they stand at its own send.
                    sendAlerts(session);
                } catch (IOException e) {
                    logger.debug("Sending message to {} failed: {}", session.getRemoteAddress(), e.toString());
                }
            }
        }
    }

    /**
     * Builds the three severity sets separately and sends them together in one AlertsUpdate.
     */
    private void sendAlerts(Session session) throws IOException {
        Set<Alert.Type> informations = alertService.getAlerts(Alert.Severity.Information);
        Set<Alert.Type> warnings = alertService.getAlerts(Alert.Severity.Warning);
        Set<Alert.Type> criticals = alertService.getAlerts(Alert.Severity.Critical);

        Message message = new Message(Message.Type.AlertsUpdate, new AlertsUpdate(informations, warnings, criticals));
        sendMessage(session, message);
    }

    private String getStatus() {
        // Clients receive the state's toString text as the status.
        return context.lpfr.getState().toString();
    }
}
