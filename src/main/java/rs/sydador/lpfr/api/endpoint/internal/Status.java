/*
 * Secured JAX-RS endpoint that builds one status snapshot from the context's services, the JVM
 * runtime and the file system. Most fields are copied straight across. Secure element details are
 * read only while the secure element service reports ready, and amounts only once the PIN has been
 * provided. A failure to read PIN attempts, the IP address or the port is caught so the rest of
 * the snapshot is still returned, while other exceptions propagate out of get. Log files become
 * entries sorted by name, and the finished response is logged as JSON at debug level before it is
 * returned.
 */
package rs.sydador.lpfr.api.endpoint.internal;

import java.io.File;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.internal.StatusResponse;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.system.Utils;

@Secured
@Path("/api/internal/status")
public class Status {
    private static final Logger logger = LoggerFactory.getLogger(Status.class);

    @Context
    rs.sydador.lpfr.system.Context context;

    static {
        ApiService.registerHandler(Status.class);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public StatusResponse get() throws Exception {
        StatusResponse status = new StatusResponse();

        status.theme = context.themeService.getTheme();
        status.licence = context.fisService.getActiveLicence();
        status.licenceStatus = context.fisService.getLicenceStatus();
        status.licenceOwner = context.fisService.getLicenceOwner();
        status.licences = context.fisService.getLicences();
        status.started = context.started;
        status.currentDateTime = new Date();
        status.lastOnlineDateTime = context.taxCoreService.getLastOnLine();
        status.lpfrState = context.lpfr.getState();
        // Each alert set is copied into a list through an array, so list order follows the set's
        // iteration order.
        status.informations = Arrays.asList(context.alertService.getAlerts(Alert.Severity.Information).toArray(new Alert.Type[0]));
        status.warnings = Arrays.asList(context.alertService.getAlerts(Alert.Severity.Warning).toArray(new Alert.Type[0]));
        status.criticals = Arrays.asList(context.alertService.getAlerts(Alert.Severity.Critical).toArray(new Alert.Type[0]));
        status.smartCardState = context.smartCardService.getState();
        status.secureElementState = context.secureElementService.getState();
        status.taxCoreApiState = context.taxCoreService.getState();
        status.fileCommunicationState = context.fileCommunicationService.getState();
        status.environment = context.taxCoreService.getEnvironment();
        status.language = context.configService.getLocale().toLanguageTag();
        status.applicationLanguage = context.configService.getApplicationLocale().toLanguageTag();
        status.make = context.configService.getMake();
        status.model = context.configService.getModel();
        status.hardwareVersion = context.configService.getHardwareVersion();
        status.softwareVersion = context.configService.getSoftwareVersion();
        status.deviceSerialNumber = context.deviceService.getSerialNumber();
        status.deviceSerialNumberDisplay = context.deviceService.getSerialNumberDisplay();
        status.canChangeSerialNumber = context.deviceService.canChangeSerialNumber();
        status.platform = context.deviceService.getPlatform();
        status.mrc = context.deviceService.getMrc();
        status.versionCode = context.configService.getBuild();
        status.branch = context.configService.getBranch();

        // Version fields are read only while the secure element is ready; otherwise they keep
        // their default values.
        if (context.secureElementService.isReady()) {
            status.secureElementVersion = context.secureElementService.getSecureElementVersion().toString();
            status.appletVersion = context.secureElementService.getAppletVersion().toString();

            try {
                // Attempts are read only when the secure element supports it. A SmartCardException
                // leaves pinAttemptsLeft at its default and does not fail the request.
                if (context.secureElementService.hasGetPinAttemptsLeft()) {
                    status.pinAttemptsLeft = context.secureElementService.getPinAttemptsLeft();
                }
            } catch (SmartCardException e) {
                // pin attempts are left out of the status when they can't be read
            }
        }

        try {
            //ip address
            status.ipAddress = context.deviceService.getIpAddress();
            // The port is taken from the configured webserver address; URI.getPort returns -1 when
            // the address has no explicit port. If getIpAddress throws, neither field is set, and
            // the error is only logged.
            status.tcpPort = URI.create(context.configService.settings.webserverAddress).getPort();
        } catch (Exception e) {
            logger.error("Exception", e);
        }

        //memory
        status.memoryAvailable = Runtime.getRuntime().freeMemory() ;
        // freeMemory counts free space within the heap allocated so far, while maxMemory is the
        // ceiling the heap may grow to.
        status.memoryTotal = Runtime.getRuntime().totalMemory();
        status.memoryMax = Runtime.getRuntime().maxMemory();
        status.isInternetAvailable = context.taxCoreService.isInternetAvailable();

        //storage
        File folder = new File(context.dataFolder);
        // Free space counts all unallocated bytes on the partition, and usable space counts only
        // what this JVM may write; both are 0 when the path does not exist.
        status.storageAvailable = folder.getFreeSpace() ;
        status.storageUsable = folder.getUsableSpace() ;
        status.storageTotal = folder.getTotalSpace() ;

        //logs
        File[] files = new File(context.logsFolder).listFiles();
        status.logFiles = new LinkedList<>();

        if (files != null && files.length > 0) {
            for (File f : files) {
                // Empty log files are left out of the list.
                if (f.length() > 0) {
                    status.logFiles.add(new StatusResponse.FileInfo( f.getName(), new Date(f.lastModified()), f.length()));
                }
            }

            // sort ascending by name
            status.logFiles.sort(Comparator.comparing(o -> o.name));
        }

        status.canChangeExternalStoragePath = context.deviceService.canChangeExternalStoragePath();
        // The three package lists are looked up with the fixed keys outgoing, audit and failed.
        status.allOutgoingPackages = context.storageService.getAuditPackagesByEnvironmentUid("outgoing");
        status.allAuditPackages = context.storageService.getAuditPackagesByEnvironmentUid("audit");
        status.allFailedPackages = context.storageService.getAuditPackagesByEnvironmentUid("failed");

        // only if secure element is ready
        if (context.secureElementService.isReady()) {
            // The card's ATR bytes are sent as a hex string.
            status.secureElementAtr = Utils.byteArrayToHexString(context.smartCardService.getSmartCard().getAtr());
            status.businessName = context.secureElementService.getBusinessName();
            status.shopName = context.secureElementService.getShopName();
            status.address = context.secureElementService.getAddress();
            status.city = context.secureElementService.getCity();
            status.country = context.secureElementService.getCountry();
            status.serialNumber = context.secureElementService.getSerialNumber();
            status.tin = context.secureElementService.getTin();

            // amounts are read only once the PIN has been provided
            if (context.secureElementService.isPinProvided()) {
                // The sum and the limit are read only after the PIN is provided; otherwise both
                // keep their default values.
                status.secureElementAmountSum = context.secureElementService.getAmountSumValue();
                status.secureElementAmountLimit = context.secureElementService.getAmountLimitValue();
            }

            X509Certificate certificate = context.secureElementService.getCertificate();

            status.certificateNotValidBefore = certificate.getNotBefore();
            status.certificateNotValidAfter = certificate.getNotAfter();
            // The validity flag comes from the service, apart from the two certificate dates
            // above.
            status.isCertificateValid = context.secureElementService.isCertificateValid();
        }

        status.mobileSubscriptionsInfo = context.deviceService.getMobileSubscriptionsInfo();
        // The whole response is serialized only to be written to the debug log.
        logger.debug("Response: {}", Utils.toJson(status));

        return status;
    }
}
