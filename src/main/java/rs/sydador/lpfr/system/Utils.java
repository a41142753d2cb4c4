/*
 * Offers static helpers for hashing, Base64, JSON and hex, plus a way to end a JAX-RS request with
 * a 400 error. All JSON goes through one shared Jackson ObjectMapper.
 */
package rs.sydador.lpfr.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import rs.sydador.lpfr.model.esdc.ErrorResponse;

public class Utils {
    /**
     * Shared by toJson and fromJson; Jackson allows a configured ObjectMapper to be used from many
     * threads at once.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * SHA-256 of the UTF-8 text as lowercase hex; settings keep the password and API key in this form.
     */
    public static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The hex helper writes uppercase digits, so the result is lowercased here; the
            // 32-byte digest gives 64 characters.
            return byteArrayToHexString(digest.digest(value.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String base64encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64decode(String data) {
        // Input that is not valid Base64 throws an IllegalArgumentException.
        return Base64.getDecoder().decode(data);
    }

    public static String toJson(Object object) throws JsonProcessingException {
        return objectMapper.writeValueAsString(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws JsonProcessingException {
        return objectMapper.readValue(json, clazz);
    }

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // Formatter treats a negative byte as unsigned for %X, so the bytes 0x0A and (byte)
            // 0xFF give "0AFF". An empty array gives "".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Ends the request with HTTP 400 and the error response as its JSON body.
     */
    public static void raiseApiErrorBadRequestResponse(ErrorResponse errorResponse) {
        // This method always throws and never returns normally. JAX-RS sends the built response as
        // is.
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(errorResponse).type(MediaType.APPLICATION_JSON).build());
    }
}
