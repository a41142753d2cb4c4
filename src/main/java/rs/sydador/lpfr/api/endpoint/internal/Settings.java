/*
 * Secured JAX-RS endpoint that reads and updates the settings held by the config service. GET
 * copies the stored values, together with the card readers reported by the live smart card, into a
 * response and masks the secure element PIN. POST applies only the fields present in the request,
 * where an empty string clears most of them to null. It hashes a new password or API key before
 * storing it, saves the settings once at the end, and restarts the lpfr only when the smart card
 * reader name really changed.
 */
package rs.sydador.lpfr.api.endpoint.internal;

import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.internal.SettingsChangeRequest;
import rs.sydador.lpfr.model.internal.SettingsRetrieveResponse;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.system.Utils;

@Secured
@Path("/api/internal/settings")
public class Settings {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    @Context
    rs.sydador.lpfr.system.Context context;

    static {
        ApiService.registerHandler(Settings.class);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SettingsRetrieveResponse get() throws Exception {
        SettingsRetrieveResponse settingsRetrieveResponse = new SettingsRetrieveResponse();
        // The reader list and the multiple reader flag come from the current smart card object,
        // not from the saved settings.
        settingsRetrieveResponse.availableSmartCardReaders = context.smartCardService.getSmartCard().getAvailableSmartCardReaders();
        settingsRetrieveResponse.canHaveMultipleSmartCardReaders = context.smartCardService.getSmartCard().canHaveMultipleSmartCardReaders();
        settingsRetrieveResponse.smartCardReaderName = context.configService.settings.smartCardReaderName;
        settingsRetrieveResponse.externalStorageFolder = context.configService.settings.externalStorageFolder;
        settingsRetrieveResponse.languages = ConfigService.SupportedLanguages;
        settingsRetrieveResponse.language = context.configService.getLocale().toLanguageTag();
        settingsRetrieveResponse.applicationLanguage = context.configService.getApplicationLocale().toLanguageTag();
        settingsRetrieveResponse.authorizeRemoteClients = context.configService.settings.authorizeRemoteClients;
        settingsRetrieveResponse.authorizeLocalClients = context.configService.settings.authorizeLocalClients;
        settingsRetrieveResponse.username = context.configService.settings.username;
        // Password and API key are returned as stored, and POST writes both as hashes.
        settingsRetrieveResponse.password = context.configService.settings.password;
        settingsRetrieveResponse.apiKey = context.configService.settings.apiKey;
        settingsRetrieveResponse.secureElementUid = context.configService.settings.secureElementUid;
        // The PIN itself is never returned: any PIN that is set shows as four asterisks, and null
        // stays null, so the client can tell only whether one is set.
        settingsRetrieveResponse.secureElementPin = context.configService.settings.secureElementPin != null ? "****" : null;

        return settingsRetrieveResponse;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response post(SettingsChangeRequest settingsChangeRequest) throws Exception {
        boolean needsRestart = false;

        if (settingsChangeRequest.smartCardReaderName != null) {
            String oldSmartCardReaderName = context.configService.settings.smartCardReaderName;

            // An empty name clears the setting to null. Example: with "Reader A" stored, sending
            // "" stores null, Objects.equals is false, and a restart follows; sending "Reader A"
            // again leaves needsRestart false.
            context.configService.settings.smartCardReaderName = settingsChangeRequest.smartCardReaderName.isEmpty() ? null : settingsChangeRequest.smartCardReaderName;
            needsRestart = !Objects.equals(oldSmartCardReaderName, context.configService.settings.smartCardReaderName);
        }

        if (settingsChangeRequest.externalStorageFolder != null) {
            // The folder is trimmed, so "  /mnt/usb " is stored as "/mnt/usb". An empty string is
            // not turned into null here and is stored as "".
            context.configService.settings.externalStorageFolder = settingsChangeRequest.externalStorageFolder.trim();
        }

        if (settingsChangeRequest.applicationLanguage != null) {
            // The locale is applied before it is recorded; if setApplicationLocale throws, the
            // exception leaves post before saveSettings runs, so nothing is saved.
            context.configService.setApplicationLocale(settingsChangeRequest.applicationLanguage);
            context.configService.settings.applicationLanguage = settingsChangeRequest.applicationLanguage;
        }

        // Null in either Boolean field means leave that setting as it is.
        if (settingsChangeRequest.authorizeRemoteClients != null) {
            context.configService.settings.authorizeRemoteClients = settingsChangeRequest.authorizeRemoteClients;
        }

        if (settingsChangeRequest.authorizeLocalClients != null) {
            context.configService.settings.authorizeLocalClients = settingsChangeRequest.authorizeLocalClients;
        }

        if (settingsChangeRequest.username != null) {
            context.configService.settings.username = settingsChangeRequest.username.isEmpty() ? null : settingsChangeRequest.username;
        }

        if (settingsChangeRequest.password != null) {
            // An empty password clears it to null; any other value is hashed with Utils.hash
            // before it is stored.
            context.configService.settings.password = settingsChangeRequest.password.isEmpty() ? null : Utils.hash(settingsChangeRequest.password);
        }

        if (settingsChangeRequest.apiKey != null) {
            context.configService.settings.apiKey = settingsChangeRequest.apiKey.isEmpty() ? null : Utils.hash(settingsChangeRequest.apiKey);
        }

        // UID and PIN change only as a pair: if either is missing, both keep their old values.
        // Within a pair, each empty string clears only its own field.
        if (settingsChangeRequest.secureElementUid != null && settingsChangeRequest.secureElementPin != null) {
            context.configService.settings.secureElementUid = settingsChangeRequest.secureElementUid.isEmpty() ? null : settingsChangeRequest.secureElementUid;
            context.configService.settings.secureElementPin = settingsChangeRequest.secureElementPin.isEmpty() ? null : settingsChangeRequest.secureElementPin;
        }

        // Settings are saved once, after every change, even when the request carried no fields.
        context.configService.saveSettings();

        if (needsRestart) {
            // The restart comes after the save, so the saved settings already hold the new reader
            // name when it starts.
            context.lpfr.restart();
        }

        return Response.status(Response.Status.OK).build();
    }
}
