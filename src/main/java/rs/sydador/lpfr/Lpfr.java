/*
 * Derives the fiscal processor's state from the card, secure element, tax service and alert
 * services, and builds and starts the whole program. Each of those four services calls update on a
 * change. update recomputes the state through getState and runs the registered callbacks only when
 * the result differs from the last one seen. start fills one shared Context. It first loads the
 * self-registering classes, then constructs the services in dependency order, and starts the API,
 * card, tax and licence services last.
 */
package rs.sydador.lpfr;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Alert;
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
import rs.sydador.lpfr.system.Context;

/**
 * The fiscal processor: its state follows the card, the secure element, the tax service and the
 * alerts. main creates and starts every service.
 */
public class Lpfr {
    private static final Logger logger = LoggerFactory.getLogger(Lpfr.class);

    /**
     * Named after the STATUS_* texts of the localization resources.
     */
    public enum State {
        SMART_CARD_NOT_PRESENT, SMART_CARD_INITIALIZATION, PIN_REQUIRED,
        /**
         * The RUNNING_* names must stay exactly as getState builds them, because it appends
         * "_CRITICALS" or "_WARNINGS" to a base name and passes the result to valueOf; renaming
         * one breaks that lookup at run time. getState returns only the first nine constants.
         */
        RUNNING_OFFLINE, RUNNING_ONLINE, RUNNING_OFFLINE_WARNINGS, RUNNING_ONLINE_WARNINGS,
        RUNNING_OFFLINE_CRITICALS, RUNNING_ONLINE_CRITICALS,
        LOCAL_AUDIT_MEDIUM_PRESENT, LOCAL_AUDIT_IN_PROGRESS, LOCAL_AUDIT_COMPLETED, LOCAL_AUDIT_COMPLETED_WITH_ERRORS
    }

    /**
     * Classes that register themselves from their static blocks.
     */
    private static final String[] SELF_REGISTERING = {
        "rs.sydador.lpfr.qrcode.QrCodeGeneric",
        "rs.sydador.lpfr.security.provider.SslContextProviderDefault",
        "rs.sydador.lpfr.security.provider.SslContextProviderGids",
        "rs.sydador.lpfr.security.provider.SslContextProviderSunPkcs11",
        "rs.sydador.lpfr.api.endpoint.internal.Notification",
        "rs.sydador.lpfr.api.endpoint.internal.Settings",
        "rs.sydador.lpfr.api.endpoint.internal.Status",
        "rs.sydador.lpfr.api.endpoint.internal.Login",
    };

    private final Context context;
    /**
     * A copy-on-write list lets callbacks be registered from any thread, even while update is
     * iterating them.
     */
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();
    /**
     * The last state update saw, null until the first update; since getState never returns null,
     * the first update always logs and notifies.
     */
    private State state;

    /**
     * Must be constructed after these four services exist, which start ensures by creating Lpfr
     * after them; from then on any change they report re-evaluates the state.
     */
    public Lpfr(Context context) {
        this.context = context;
        context.smartCardService.registerCallback(this::update);
        context.secureElementService.registerCallback(this::update);
        context.taxCoreService.registerCallback(this::update);
        context.alertService.registerCallback(this::update);
    }

    /**
     * Checks run from most to least basic, and the first failure wins. For example, with the card
     * present, the secure element ready, the PIN given, internet available and one Warning alert,
     * the result is RUNNING_ONLINE_WARNINGS. Critical alerts outrank warnings, and Information
     * alerts never change the result.
     */
    public State getState() {
        if (!context.smartCardService.isCardPresent()) {
            return State.SMART_CARD_NOT_PRESENT;
        }
        if (!context.secureElementService.isReady()) {
            return State.SMART_CARD_INITIALIZATION;
        }
        if (!context.secureElementService.isPinProvided()) {
            return State.PIN_REQUIRED;
        }
        String running = context.taxCoreService.isInternetAvailable() ? "RUNNING_ONLINE" : "RUNNING_OFFLINE";
        if (!context.alertService.getAlerts(Alert.Severity.Critical).isEmpty()) {
            return State.valueOf(running + "_CRITICALS");
        }
        if (!context.alertService.getAlerts(Alert.Severity.Warning).isEmpty()) {
            return State.valueOf(running + "_WARNINGS");
        }
        return State.valueOf(running);
    }

    /**
     * Synchronized so that callbacks from different services arriving together cannot both see the
     * old state and notify twice for one transition; listeners run while the lock is held.
     */
    private synchronized void update() {
        State newState = getState();
        if (newState != state) {
            logger.info("State {}", newState);
            state = newState;
            callbacks.forEach(Runnable::run);
        }
    }

    public void registerCallback(Runnable callback) {
        callbacks.add(callback);
    }

    /**
     * Reopens the card layer on the reader the settings now name.
     */
    public void restart() throws InterruptedException {
        context.smartCardService.restart();
    }

    /**
     * Creates every service in the data folder that LPFR_DATA_FOLDER names (~/.lpfr by default) and
     * starts them.
     */
    public static Context start() throws Exception {
        Context context = new Context();
        context.started = new Date();
        // Read from a JVM system property, not an environment variable; with user.home set to
        // /home/u the folder is /home/u/.lpfr and the logs go to /home/u/.lpfr/logs.
        context.dataFolder = System.getProperty("LPFR_DATA_FOLDER", System.getProperty("user.home") + "/.lpfr");
        context.logsFolder = context.dataFolder + "/logs";
        // mkdirs also creates the data folder itself; its boolean result is not checked.
        new File(context.logsFolder).mkdirs();

        // Class.forName initialises each class, running its static block; the endpoints register
        // with ApiService there, so this has to happen before apiService.start reads the handler
        // set.
        for (String className : SELF_REGISTERING) {
            Class.forName(className);
        }

        // Order matters: configService comes first because later services read its settings, and
        // Lpfr follows the card, secure element, tax and alert services because its constructor
        // registers callbacks on them.
        context.configService = new ConfigService(context);
        context.alertService = new AlertService();
        context.deviceService = new DeviceService(context);
        context.storageService = new StorageService(context);
        context.themeService = new ThemeService(context);
        context.fileCommunicationService = new FileCommunicationService(context);
        context.smartCardService = new SmartCardService(context);
        context.secureElementService = new SecureElementService(context);
        context.taxCoreService = new TaxCoreService(context);
        context.fisService = new FisService(context);
        context.lpfr = new Lpfr(context);
        context.notificationService = new NotificationService(context);
        context.apiService = new ApiService(context);

        // The API listens before the card and tax services start, so status requests are answered
        // while those are still coming up.
        context.apiService.start();
        context.storageService.getStorageUsedPercent();
        context.smartCardService.start();
        context.taxCoreService.start();
        context.fisService.start();
        logger.info("Started with data folder {}", context.dataFolder);
        return context;
    }

    public static void main(String[] args) throws Exception {
        start();
    }
}
