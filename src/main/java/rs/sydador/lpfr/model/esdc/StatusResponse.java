/*
 * Carries the device status reported to clients, serialized to JSON by Jackson.
 */
package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

import rs.sydador.lpfr.model.taxcore.TaxRates;

/**
 * Null fields are left out of the JSON, which is why the flags use Boolean rather than boolean: an
 * unset flag is omitted instead of being sent as false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StatusResponse {
    public Boolean isPinRequired, auditRequired;
    /**
     * Written as text with milliseconds and a zone offset, computed for the Europe/Belgrade time
     * zone rather than the server's default zone.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date sdcDateTime;
    public String lastInvoiceNumber, protocolVersion, secureElementVersion, hardwareVersion, softwareVersion,
            deviceSerialNumber, make, model, uid, taxCoreApi;
    public List<String> mssc, gsc;
    public String[] supportedLanguages;
    public TaxRates currentTaxRates;
    public List<TaxRates> allTaxRates;
}
