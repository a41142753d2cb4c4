/*
 * Reply to a log message; unknown JSON properties are ignored, so only status and message are
 * read.
 */
package rs.sydador.lpfr.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMessageResponse {

    public int status;
    public String message;
}
