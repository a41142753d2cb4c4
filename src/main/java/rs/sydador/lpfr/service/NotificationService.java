package rs.sydador.lpfr.service;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.system.Context;

/**
 * Shows the state of the service, or the custom notification while one is set. The service has no
 * screen, so showing is a line in the log.
 */
public class NotificationService {
    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);

    private final Context context;
    private volatile String customNotification;

    public NotificationService(Context context) {
        this.context = context;
        context.lpfr.registerCallback(this::show);
    }

    /**
     * An empty or missing message clears the custom notification.
     */
    public void setCustomNotification(String message) {
        customNotification = (message == null || message.isEmpty()) ? null : message;
        show();
    }

    private void show() {
        String text = customNotification;
        if (text == null) {
            ResourceBundle rb = ResourceBundle.getBundle("rs.sydador.lpfr.localization.Resources",
                    context.configService.getApplicationLocale());
            text = rb.getString("STATUS_" + context.lpfr.getState());
        }
        logger.info("Notification: {}", text);
    }
}
