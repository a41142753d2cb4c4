/*
 * Serves as the single object the program's parts use to reach each other. It holds public service
 * fields, the start time and two folder paths, and any part may assign or read them directly. It
 * also has a string-keyed store for shared objects. The store is a ConcurrentHashMap, so parts
 * running on different threads can add and read entries without extra locking.
 */
package rs.sydador.lpfr.system;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.sydador.lpfr.Lpfr;
import rs.sydador.lpfr.service.AlertService;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.service.DeviceService;
import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.service.FisService;
import rs.sydador.lpfr.service.NotificationService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.SmartCardService;
import rs.sydador.lpfr.service.StorageService;
import rs.sydador.lpfr.service.TaxCoreService;
import rs.sydador.lpfr.service.ThemeService;

/**
 * Holds every service of the running program, the folders it works in and data shared between
 * the parts that the API creates.
 */
public class Context {
    public ConfigService configService;
    public ApiService apiService;
    public SecureElementService secureElementService;
    public SmartCardService smartCardService;
    public TaxCoreService taxCoreService;
    public FisService fisService;
    public DeviceService deviceService;
    public StorageService storageService;
    public AlertService alertService;
    public NotificationService notificationService;
    public ThemeService themeService;
    public FileCommunicationService fileCommunicationService;
    public Lpfr lpfr;
    public Date started;
    public String dataFolder, logsFolder;

    /**
     * A ConcurrentHashMap accepts no null keys or values, so addData with either throws a
     * NullPointerException. getData returns null for an absent key, and adding under an existing
     * key replaces the old value.
     */
    private final Map<String, Object> data = new ConcurrentHashMap<>();

    public Object getData(String key) {
        return data.get(key);
    }

    public void addData(String key, Object value) {
        data.put(key, value);
    }
}
