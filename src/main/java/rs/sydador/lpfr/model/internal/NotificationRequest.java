/*
 * Request body holding one notification message string.
 */
package rs.sydador.lpfr.model.internal;

public class NotificationRequest {
    public String message;
}
