/*
 * Body of an outgoing log message, naming the sending app, a severity and the error text, all set
 * in the constructor.
 */
package rs.sydador.lpfr.model.fis;

public class LogMessageRequest {

    public String app;
    public String severity;
    public String errorMessage;

    public LogMessageRequest(String app, String severity, String errorMessage) {
        this.app = app;
        this.severity = severity;
        this.errorMessage = errorMessage;
    }
}
