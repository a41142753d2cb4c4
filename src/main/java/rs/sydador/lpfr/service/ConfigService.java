/*
 * Loads the settings object from settings.json in the data folder if that file exists, or starts
 * from defaults, and loads the bundled lpfr.properties resource once. Both happen in the
 * constructor, which may throw IOException. Other services read and change the public settings
 * fields directly and call saveSettings to write the whole object back as JSON. The application
 * locale is derived from settings.applicationLanguage at construction, and afterwards only
 * setApplicationLocale changes it.
 */
package rs.sydador.lpfr.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Settings kept as JSON in the data folder, and the build's own properties.
 */
public class ConfigService {
    private static final Logger logger = LoggerFactory.getLogger(ConfigService.class);

    /**
     * The first entry is the default language of new settings. setApplicationLocale compares with
     * equals, so only exact, case-sensitive matches of these tags pass: "sr-rs" or "sr" are
     * refused.
     */
    public static final String[] SupportedLanguages = {"sr-RS"};

    /**
     * The field initializers are the values used when no settings file exists yet.
     */
    public static class Settings {
        public String apiKey, username, password;
        public boolean authorizeLocalClients = false, authorizeRemoteClients = true;
        public String smartCardReaderName, externalStorageFolder;
        public String applicationLanguage = SupportedLanguages[0];
        public String secureElementUid, secureElementPin;
        public String webserverAddress = "http://localhost:7555";
        public int qrCodeWidth = 200, qrCodeHeight = 200;
        public String licenceServerAddress, deviceSerialNumber;
    }

    /**
     * Public and not final, because callers change its fields in place. Changes reach disk only
     * when saveSettings runs.
     */
    public Settings settings;
    private Locale applicationLocale;
    private final File settingsFile;
    private final Properties buildProperties = new Properties();

    public ConfigService(Context context) throws IOException {
        settingsFile = new File(context.dataFolder, "settings.json");
        settings = settingsFile.exists()
                ? Utils.fromJson(Files.readString(settingsFile.toPath()), Settings.class) : new Settings();
        applicationLocale = Locale.forLanguageTag(settings.applicationLanguage);
        try (InputStream in = ConfigService.class.getResourceAsStream("/lpfr.properties")) {
            buildProperties.load(in);
        }
    }

    /**
     * Synchronized so two saves cannot interleave their writes to the same file. Each save
     * replaces the file's contents with the current value of every field.
     */
    public synchronized void saveSettings() throws IOException {
        Files.writeString(settingsFile.toPath(), Utils.toJson(settings), StandardCharsets.UTF_8);
        logger.info("Settings saved to {}", settingsFile);
    }

    /**
     * The language of the system the service runs on.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    public Locale getApplicationLocale() {
        return applicationLocale;
    }

    /**
     * Refuses, with HTTP 400, a language that is not one of SupportedLanguages.
     */
    public void setApplicationLocale(String language) {
        if (!Arrays.asList(SupportedLanguages).contains(language)) {
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.InvalidFieldValue,
                    "Unsupported language", "applicationLanguage"));
        }
        // Only the locale held here changes; settings.applicationLanguage is left as it is, and
        // the constructor derives the locale from that setting.
        applicationLocale = Locale.forLanguageTag(language);
    }

    /**
     * Gives null for a name the properties resource does not define. The getters below are fixed
     * keys into the same resource.
     */
    public String getBuildProperty(String name) {
        return buildProperties.getProperty(name);
    }

    public String getMake() {
        return getBuildProperty("make");
    }

    public String getModel() {
        return getBuildProperty("model");
    }

    public String getHardwareVersion() {
        return getBuildProperty("hardwareVersion");
    }

    public String getSoftwareVersion() {
        return getBuildProperty("softwareVersion");
    }

    public String getBuild() {
        return getBuildProperty("build");
    }

    public String getBranch() {
        return getBuildProperty("branch");
    }
}
