package rs.sydador.lpfr.smartcard;

/**
 * A command the card refused carries its status word; a failed transmission carries none.
 */
public class SmartCardException extends Exception {
    private final Integer sw;

    public SmartCardException(String message, Integer sw) {
        super(message);
        this.sw = sw;
    }

    public SmartCardException(Throwable cause) {
        super(cause);
        this.sw = null;
    }

    public Integer getSW() {
        return sw;
    }
}
