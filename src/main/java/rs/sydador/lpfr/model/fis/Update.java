package rs.sydador.lpfr.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A software update the licence server offers; nothing reads its fields yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {
}
