/*
 * Reply to a device data update, holding only status, error, message and timestamp.
 */
package rs.sydador.lpfr.model.fis;

public class UpdateDeviceDataResponse {
    public int status;
    public String error;
    public String message;
    public String timestamp;
}
