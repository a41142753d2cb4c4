/*
 * Current settings returned to a client. It also lists the smart card readers found, whether
 * several readers may be used, and the available languages. Unknown properties are ignored when
 * the response is read back.
 */
package rs.sydador.lpfr.model.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsRetrieveResponse {
    public List<String> availableSmartCardReaders;
    public boolean canHaveMultipleSmartCardReaders;
    public String smartCardReaderName, externalStorageFolder, language, applicationLanguage, username, password, apiKey,
            secureElementUid, secureElementPin;
    public String[] languages;
    /**
     * Primitive flags are always present in the object and default to false if never set.
     */
    public boolean authorizeRemoteClients, authorizeLocalClients;
}
