package rs.sydador.lpfr.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads an ISO-8601 date and time; one without an offset is Belgrade time. A value that is neither
 * fails as an invalid field value.
 */
public class CustomDateDeserializer extends JsonDeserializer<Date> {
    private static final ZoneId ZONE = ZoneId.of("Europe/Belgrade");

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String text = parser.getText().trim();
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(LocalDateTime.parse(text).atZone(ZONE).toInstant());
            } catch (DateTimeParseException e2) {
                throw context.weirdStringException(text, Date.class, "not an ISO-8601 date and time");
            }
        }
    }
}
