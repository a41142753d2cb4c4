/*
 * One tax-rate group: when it starts, its id, and its categories, each of which holds labelled
 * rates. Unknown JSON properties are ignored at every level.
 */
package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * One group of tax rates, valid from validFrom until a later group starts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaxRates {
    /**
     * The text must carry exactly three fraction digits and an offset such as +01:00 or Z; the
     * Belgrade zone applies when a Date is written back out.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date validFrom;
    public int groupId;
    public List<TaxCategory> taxCategories;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TaxCategory {
        public String name;
        public int categoryType;
        public int orderId;
        public List<TaxRate> taxRates;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TaxRate {
        public BigDecimal rate;
        public String label;
    }
}
