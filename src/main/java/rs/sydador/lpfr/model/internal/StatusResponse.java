/*
 * A plain holder of public fields, with no logic, that collects one status snapshot across the
 * services. Boxed fields such as pinAttemptsLeft, tcpPort and isCertificateValid can stay null
 * when their part is not ready. Primitive fields cannot: booleans fall back to false and longs to
 * 0. A reader therefore cannot tell "not known" from false or zero for those fields.
 */
package rs.sydador.lpfr.model.internal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rs.sydador.lpfr.Lpfr;
import rs.sydador.lpfr.model.fis.Licence;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.service.FisService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.SmartCardService;
import rs.sydador.lpfr.service.TaxCoreService;

/**
 * The full status snapshot of every service; fields of a part that is not ready stay null.
 */
public class StatusResponse {
    public String theme, licenceOwner, environment, language, applicationLanguage, make, model, hardwareVersion,
            softwareVersion, deviceSerialNumber, deviceSerialNumberDisplay, platform, mrc, versionCode, branch,
            secureElementVersion, appletVersion, ipAddress, secureElementAtr, businessName, shopName, address, city,
            country, serialNumber, tin, mobileSubscriptionsInfo;
    public Licence licence;
    public FisService.LicenceStatus licenceStatus;
    public List<Licence> licences;
    public Date started, currentDateTime, lastOnlineDateTime, certificateNotValidBefore, certificateNotValidAfter;
    /**
     * Uses the same values as Lpfr.getState.
     */
    public Lpfr.State lpfrState;
    /**
     * Active alert types split by their severity, one list for each of Alert.Severity's three
     * levels.
     */
    public List<Alert.Type> informations, warnings, criticals;
    public SmartCardService.State smartCardState;
    public SecureElementService.State secureElementState;
    public TaxCoreService.State taxCoreApiState;
    public FileCommunicationService.State fileCommunicationState;
    public boolean canChangeSerialNumber, isInternetAvailable, canChangeExternalStoragePath;
    public Integer pinAttemptsLeft, tcpPort;
    /**
     * Byte counts; 0 is also what an unfilled field holds.
     */
    public long memoryAvailable, memoryTotal, memoryMax, storageAvailable, storageUsable, storageTotal;
    public List<FileInfo> logFiles;
    /**
     * Each map goes from a key to a list of package names.
     */
    public Map<String, List<String>> allOutgoingPackages, allAuditPackages, allFailedPackages;
    public BigDecimal secureElementAmountSum, secureElementAmountLimit;
    public Boolean isCertificateValid;

    /**
     * Describes one log file by name, last-modified time and size.
     */
    public static class FileInfo {
        public String name;
        public Date modified;
        public long size;

        public FileInfo(String name, Date modified, long size) {
            this.name = name;
            this.modified = modified;
            this.size = size;
        }
    }
}
