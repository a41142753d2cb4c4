/*
 * JSON reply to a device token request. Besides status, error, message and timestamp, it nests a
 * Data object holding a JWT, a Profile with the base URL and the company and device names, and the
 * licences.
 */
package rs.sydador.lpfr.model.fis;

import java.util.List;

public class DeviceTokenResponse {

    public static class Profile {
        public String baseUrl;
        public String companyName;
        public String deviceName;
        public String deviceModel;
    }

    public static class Data {
        public String jwt;
        public Profile profile;
        public List<Licence> licences;
    }

    public int status;
    public String error;
    public String message;
    public String timestamp;
    public Data data;
}
