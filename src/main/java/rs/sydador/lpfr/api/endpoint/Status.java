/*
 * Authenticated GET endpoint that builds a StatusResponse snapshot on each call, from the secure
 * element, smart card, tax core, device, storage and configuration services. Fields that depend on
 * the secure element are left null while it is not ready. After the fields are set, the general
 * status code list gsc is filled from the card, PIN, internet, storage and audit state. The whole
 * response is logged as JSON at debug level before it is returned.
 */
package rs.sydador.lpfr.api.endpoint;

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
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.model.esdc.StatusResponse;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.system.Utils;

@Secured
@Path("/api/v3/{status : (?i)status}")
public class Status {
    private final static Logger logger = LoggerFactory.getLogger(Status.class);
    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public StatusResponse get() throws Exception {
        StatusResponse status = new StatusResponse();
        // isPinRequired is true when no PIN is held; it and the other secure-element fields stay
        // null, not false, while the element is not ready.
        status.isPinRequired = context.secureElementService.isReady() ? context.secureElementService.getPin() == null : null;
        status.auditRequired = context.secureElementService.isReady() ? context.secureElementService.isAuditRequired() : null;
        status.sdcDateTime = new Date();
        status.lastInvoiceNumber = context.taxCoreService.getLastInvoiceNumber();
        status.protocolVersion = "1.0.0";
        status.secureElementVersion = context.secureElementService.isReady() ? context.secureElementService.getSecureElementVersion().toString() : null;
        status.hardwareVersion = context.configService.getHardwareVersion();
        status.softwareVersion = context.configService.getSoftwareVersion();
        status.deviceSerialNumber = context.deviceService.getMrc();
        status.make = context.configService.getMake();
        status.model = context.configService.getModel();
        // mssc stays empty; only gsc receives entries below.
        status.mssc = new LinkedList<>();
        status.gsc = new LinkedList<>();
        status.supportedLanguages = ConfigService.SupportedLanguages;
        status.uid = context.secureElementService.isReady() ? context.secureElementService.getSerialNumber() : null;
        status.taxCoreApi = context.taxCoreService.getTaxCoreApi();
        status.currentTaxRates = context.taxCoreService.getCurrentTaxRates();
        status.allTaxRates = context.taxCoreService.getAllTaxRates();

        // General status codes
        if ((context.secureElementService.isReady() && context.secureElementService.isPinProvided()))
            status.gsc.add(StatusCodes.PinOk);
        if (!context.smartCardService.isCardPresent())
            status.gsc.add(StatusCodes.SmartCardNotPresent);
        else if (!context.secureElementService.isPinProvided())
            status.gsc.add(StatusCodes.PinCodeRequired);
        // Exactly one of the two internet codes is always added.
        if (context.taxCoreService.isInternetAvailable())
            status.gsc.add(StatusCodes.InternetAvailable);
        else
            status.gsc.add(StatusCodes.InternetUnavailable);
        // Usage is compared with 0.9, so 0.92 adds Storage90PercentFull and 0.89 does not.
        if (context.storageService.getStorageUsedPercent() >= 0.9D)
            status.gsc.add(StatusCodes.Storage90PercentFull);
        // The null check avoids unboxing a null Boolean, which would throw when the element is not
        // ready.
        if (status.auditRequired != null && status.auditRequired)
            status.gsc.add(StatusCodes.AuditRequired);

        logger.debug("Response: {}", Utils.toJson(status));

        return status;
    }
}
