package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The tax service's configuration (environment parameters), passed on as the tax service gives it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationResponse {
    public String organizationName, serverTimeZone, street, city, country, environmentName, logo, ntpServer;
    public Endpoints endpoints;
    public List<String> supportedLanguages;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Endpoints {
        public String taxpayerAdminPortal, taxCoreApi, vsdc, root;
    }
}
