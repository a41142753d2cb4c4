/*
 * On start, posts this device's serial number as JSON to the licence server and keeps the data
 * part of the answer. The getters then derive the licences, the active one, the status and the
 * owner from that kept answer. Nothing is retried: a missing address, a failed connection or an
 * error status leaves the kept answer as it was, null at first. With no answer the device reads as
 * unlicensed with an empty licence list. start needs context.deviceService to be set.
 */
package rs.sydador.lpfr.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.fis.DeviceTokenResponse;
import rs.sydador.lpfr.model.fis.Licence;
import rs.sydador.lpfr.model.internal.LicenceRequest;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * Asks the licence server, at the address the settings give, for this device's licences. A refusal
 * or no answer leaves the device unlicensed.
 */
public class FisService {
    private static final Logger logger = LoggerFactory.getLogger(FisService.class);

    public static final String DEVICE_TOKEN_PATH = "api/device/token";
    private static final int TIMEOUT_MILLIS = 10000;

    public enum LicenceStatus {Unlicensed, Licensed}

    private final Context context;
    /**
     * Written by start and read by the getters from other threads, hence volatile. It stays null
     * until a successful answer arrives.
     */
    private volatile DeviceTokenResponse.Data device;

    public FisService(Context context) {
        this.context = context;
    }

    public void start() {
        String address = context.configService.settings.licenceServerAddress;
        if (address == null) {
            logger.warn("No licence server address set");
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(address), DEVICE_TOKEN_PATH).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            LicenceRequest request = new LicenceRequest();
            request.serialNumber = context.deviceService.getSerialNumber();
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Utils.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws IOException here for an error status such as 4xx or 5xx. A
            // refusal therefore ends in the catch below, with device unchanged.
            try (InputStream in = connection.getInputStream()) {
                device = Utils.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), DeviceTokenResponse.class).data;
            }
        } catch (IOException e) {
            logger.warn("Licence server refused or did not answer: {}", e.toString());
        }
    }

    /**
     * The first licence valid now, or null.
     */
    public Licence getActiveLicence() {
        Date now = new Date();
        for (Licence licence : getLicences()) {
            // Both ends are inclusive: a licence is active when validFrom <= now <= validTo. If
            // several licences qualify, the first in the server's order wins.
            if (!licence.validFrom.after(now) && !licence.validTo.before(now)) {
                return licence;
            }
        }
        return null;
    }

    public LicenceStatus getLicenceStatus() {
        return getActiveLicence() != null ? LicenceStatus.Licensed : LicenceStatus.Unlicensed;
    }

    public String getLicenceOwner() {
        return device != null && device.profile != null ? device.profile.companyName : null;
    }

    public List<Licence> getLicences() {
        // Gives a fresh empty list when there is no answer, so callers can iterate without a null
        // check.
        return device != null && device.licences != null ? device.licences : new LinkedList<>();
    }
}
