/*
 * Envelope for internal messages, in which a Type tag tells the receiver how to read the untyped
 * data payload.
 */
package rs.sydador.lpfr.model.internal;

public class Message {
    public enum Type {Request, Response, StatusUpdate, AmountSumUpdate, AlertsUpdate, Error}

    public Type type;
    public Object data;

    /**
     * Leaves type and data null; the two-argument constructor sets both.
     */
    public Message() {
    }

    public Message(Type type, Object data) {
        this.type = type;
        this.data = data;
    }
}
