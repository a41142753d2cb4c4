/*
 * Request body holding a single serial number string.
 */
package rs.sydador.lpfr.model.internal;

public class LicenceRequest {
    public String serialNumber;
}
