package rs.sydador.lpfr.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A licence of this device as the licence server gives it; active between validFrom and validTo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Licence {
    public String serialNumber, type;
    public Date validFrom, validTo;
}
