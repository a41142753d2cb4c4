/*
 * JSON reply listing device licences, with a numeric status, error and message text, a timestamp
 * string and the licence entries.
 */
package rs.sydador.lpfr.model.fis;

import java.util.List;

public class DeviceLicencesResponse {
    public int status;
    public String error;
    public String message;
    public String timestamp;
    public List<Licence> data;
}
