/*
 * Settings update sent by a client; unknown JSON properties are ignored rather than rejected.
 */
package rs.sydador.lpfr.model.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsChangeRequest {
    public String smartCardReaderName, externalStorageFolder, applicationLanguage, username, password, apiKey,
            secureElementUid, secureElementPin;
    /**
     * Boolean wrappers stay null when a request leaves a flag out, unlike primitive booleans,
     * which would read as false.
     */
    public Boolean authorizeRemoteClients, authorizeLocalClients;
}
