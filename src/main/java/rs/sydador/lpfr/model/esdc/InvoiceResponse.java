/*
 * Describes a signed invoice as returned to the caller: signer identity, counters, verification
 * data, journal text, tax breakdown and business location details. Null fields are dropped from
 * the JSON, and sdcDateTime is written in a fixed pattern in the Europe/Belgrade zone.
 */
package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InvoiceResponse {

    public String requestedBy;
    public String signedBy;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date sdcDateTime;                    // Date and time when invoice is signed by SDC
    public String invoiceCounter;
    public String invoiceCounterExtension;
    public String invoiceNumber;
    public String verificationUrl;
    public String verificationQRCode;
    public String journal;
    /**
     * Primitive counters can't be null, so unlike the String fields they are always written,
     * defaulting to 0.
     */
    public int totalCounter;
    public int transactionTypeCounter;
    public BigDecimal totalAmount;
    public String encryptedInternalData;
    public String signature;
    public List<TaxItem> taxItems;

    public String businessName;
    public String locationName;
    public String address;
    public String tin;
    public String district;
    public int taxGroupRevision;
    public String mrc;
    public String messages;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TaxItem {
        public String label;
        public String categoryName;
        public int categoryType;
        public BigDecimal rate;
        public BigDecimal amount;
    }

    @JsonIgnore
    public BigDecimal getTotalTaxAmount() {
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (TaxItem taxItem : taxItems) {
            taxAmount = taxAmount.add(taxItem.amount);
        }
        return taxAmount;
    }
}
