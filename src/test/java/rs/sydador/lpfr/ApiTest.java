/*
 * Runs HTTP and WebSocket checks against the one program that TestProgram.context() starts for the
 * whole run. Tests share that program's settings and state, so each test that changes settings
 * sets them back to empty values, often in a finally block. Requests go through
 * TestProgram.request and get, which fill in the address and a JSON content type. One test checks
 * the generated QR code with ZXing. Another parses an InvoiceRequest directly with Utils.fromJson.
 */
package rs.sydador.lpfr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.sydador.lpfr.TestProgram.get;
import static rs.sydador.lpfr.TestProgram.request;

import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import rs.sydador.lpfr.model.esdc.InvoiceRequest;
import rs.sydador.lpfr.qrcode.QrCodeFactory;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

class ApiTest {
    static Context context;

    @BeforeAll
    static void start() throws Exception {
        context = TestProgram.context();
    }

    @Test
    void startLogsAndAnswersAttention() throws Exception {
        HttpResponse<String> response = request("GET", "/api/v3/ATTENTION", null);
        assertEquals(200, response.statusCode());
        // The ATTENTION call answers with an empty body. Startup must also have logged the listen
        // address that TestProgram chose.
        assertEquals("", response.body());
        assertTrue(Files.readString(Path.of(context.logsFolder, "lpfr.log")).contains("Listening on " + TestProgram.address));
    }

    @Test
    void settingsAreReadChangedAndKept() throws Exception {
        // The reader list in the settings comes from the readers that SmartCard finds.
        assertTrue(get("/api/internal/settings").contains("\"availableSmartCardReaders\":[\"Stub Reader 0\",\"Stub Reader 1\"]"));
        // The password is stored as Utils.hash of the plain text, and the folder is trimmed, so "
        // /tmp " becomes "/tmp".
        assertEquals(200, request("POST", "/api/internal/settings", "{\"username\":\"kasa\",\"password\":\"tajna\",\"externalStorageFolder\":\" /tmp \"}").statusCode());
        // A new ConfigService is built here, so the assertions check what it loads rather than the
        // object held by the running program.
        ConfigService.Settings kept = new ConfigService(context).settings;
        assertEquals("kasa", kept.username);
        assertEquals(Utils.hash("tajna"), kept.password);
        assertEquals("/tmp", kept.externalStorageFolder);

        // One invalid field rejects the whole request, so the valid username "other" is not kept
        // either, as the check below shows.
        HttpResponse<String> refused = request("POST", "/api/internal/settings", "{\"username\":\"other\",\"applicationLanguage\":\"xx-XX\"}");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("applicationLanguage"));
        assertEquals("kasa", new ConfigService(context).settings.username);
        // Clears the credentials and folder again, so later tests start without authentication.
        request("POST", "/api/internal/settings", "{\"username\":\"\",\"password\":\"\",\"externalStorageFolder\":\"\"}");
    }

    @Test
    void customNotificationReplacesStateText() throws Exception {
        Path log = Path.of(context.logsFolder, "lpfr.log");
        assertEquals(200, request("POST", "/api/internal/notification", "{\"message\":\"Test poruka\"}").statusCode());
        assertTrue(Files.readString(log).endsWith("Notification: Test poruka\n"));
        // An empty message drops the custom text, and the notification falls back to the sr-RS
        // text for the current state under the key "STATUS_" plus the state name.
        request("POST", "/api/internal/notification", "{\"message\":\"\"}");
        String stateText = java.util.ResourceBundle.getBundle("rs.sydador.lpfr.localization.Resources",
                java.util.Locale.forLanguageTag("sr-RS")).getString("STATUS_" + context.lpfr.getState());
        assertTrue(Files.readString(log).endsWith("Notification: " + stateText + "\n"));
    }

    @Test
    void authenticationSchemes() throws Exception {
        // Setting authorizeLocalClients to true makes requests from this local client need
        // credentials too.
        request("POST", "/api/internal/settings", "{\"apiKey\":\"kljuc\",\"username\":\"kasa\",\"password\":\"tajna\",\"authorizeLocalClients\":true}");
        try {
            // Three schemes are accepted: a Bearer API key, Basic user and password, and the
            // session cookie from login. A wrong value in any of them gives 401.
            assertEquals(401, request("GET", "/api/v3/status", null).statusCode());
            assertEquals(200, request("GET", "/api/v3/status", null, "Authorization", "Bearer kljuc").statusCode());
            assertEquals(401, request("GET", "/api/v3/status", null, "Authorization", "Bearer drugi").statusCode());
            String basic = "Basic " + Base64.getEncoder().encodeToString("kasa:tajna".getBytes());
            assertEquals(200, request("GET", "/api/v3/status", null, "Authorization", basic).statusCode());
            String wrong = "Basic " + Base64.getEncoder().encodeToString("kasa:pogresna".getBytes());
            assertEquals(401, request("GET", "/api/v3/status", null, "Authorization", wrong).statusCode());

            assertEquals(401, request("POST", "/api/internal/login", "{\"username\":\"kasa\",\"password\":\"pogresna\"}").statusCode());
            HttpResponse<String> login = request("POST", "/api/internal/login", "{\"username\":\"kasa\",\"password\":\"tajna\"}");
            // Keeps only the "name=value" part of the cookie, before the first ';'.
            String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            assertEquals(200, request("GET", "/api/v3/status", null, "Cookie", cookie).statusCode());
            assertEquals(401, request("GET", "/api/v3/status", null, "Cookie", "sessionId=nepoznat").statusCode());

            // Authentication is still on at this point, so switching it off needs the Bearer key.
            // Afterwards the anonymous request below succeeds.
            request("POST", "/api/internal/settings", "{\"authorizeLocalClients\":false}", "Authorization", "Bearer kljuc");
            assertEquals(200, request("GET", "/api/v3/status", null).statusCode());
        } finally {
            // Sends the Bearer key because authentication may still be on if an assertion failed
            // earlier in the test.
            request("POST", "/api/internal/settings", "{\"apiKey\":\"\",\"username\":\"\",\"password\":\"\",\"authorizeLocalClients\":false}", "Authorization", "Bearer kljuc");
        }
    }

    @Test
    void errorsAreMapped() throws Exception {
        HttpResponse<String> badField = request("POST", "/api/internal/settings", "{\"authorizeLocalClients\":\"x\"}");
        assertEquals(400, badField.statusCode());
        // A wrong value type gives 400 with a modelState entry for the property and error code
        // 2805. An unknown path gives a plain-text 404. Truncated JSON gives 500 with code 1999.
        assertEquals("{\"message\":\"Invalid value\",\"modelState\":[{\"property\":\"authorizeLocalClients\",\"errors\":[\"2805\"]}]}", badField.body());
        HttpResponse<String> notFound = request("GET", "/api/v3/nothing", null);
        assertEquals(404, notFound.statusCode());
        assertEquals("Not found", notFound.body());
        HttpResponse<String> broken = request("POST", "/api/internal/settings", "{\"username\":");
        assertEquals(500, broken.statusCode());
        assertTrue(broken.body().contains("1999"));
    }

    @Test
    void webSocketMessaging() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = TestProgram.webSocket(messages);
        // A "ping" request is answered with "Pong". A message of type Response from the client and
        // a text that is not JSON both count as invalid.
        socket.sendText("{\"type\":\"Request\",\"data\":\"ping\"}", true);
        assertEquals("{\"type\":\"Response\",\"data\":\"Pong\"}", messages.poll(10, TimeUnit.SECONDS));
        socket.sendText("{\"type\":\"Request\",\"data\":\"GetAlerts\"}", true);
        assertTrue(messages.poll(10, TimeUnit.SECONDS).startsWith("{\"type\":\"AlertsUpdate\",\"data\":{\"informations\":[]"));
        socket.sendText("{\"type\":\"Response\"}", true);
        assertEquals("{\"type\":\"Error\",\"data\":\"Invalid message\"}", messages.poll(10, TimeUnit.SECONDS));
        socket.sendText("ping", true);
        assertEquals("{\"type\":\"Error\",\"data\":\"Invalid message\"}", messages.poll(10, TimeUnit.SECONDS));
        // Clears earlier messages so that only pushes caused by the card changes below satisfy the
        // waits.
        messages.clear();

        // Pulling and reinserting the card must push both state changes to this open socket as
        // StatusUpdate messages.
        TestProgram.card(false);
        TestProgram.waitFor(() -> messages.contains("{\"type\":\"StatusUpdate\",\"data\":\"SMART_CARD_NOT_PRESENT\"}"));
        TestProgram.card(true);
        TestProgram.waitFor(() -> messages.contains("{\"type\":\"StatusUpdate\",\"data\":\"PIN_REQUIRED\"}"));
        socket.abort();
    }

    @Test
    void qrCodeDecodesToItsText() throws Exception {
        String text = "https://suf.purs.gov.rs/v/?vl=A1B2C3";
        // The generator returns a Base64-encoded GIF, and a GIF ends with the trailer byte 0x3B.
        byte[] gif = Base64.getDecoder().decode(QrCodeFactory.getInstance(context).generate(text));
        assertEquals(0x3B, gif[gif.length - 1], "GIF trailer");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        // The PURE_BARCODE hint tells ZXing that the image holds only the code, with no
        // surrounding picture.
        assertEquals(text, new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        // A reference matrix built with error correction L, margin 0 and 200 by 200 pixels must
        // match the image pixel for pixel: black (RGB 0) exactly where a module is set. So the
        // generated image must use these same settings and be at least that size.
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                Map.of(com.google.zxing.EncodeHintType.ERROR_CORRECTION, "L", com.google.zxing.EncodeHintType.MARGIN, "0"));
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                assertEquals(matrix.get(x, y), (image.getRGB(x, y) & 0xFFFFFF) == 0, "pixel " + x + "," + y);
            }
        }
    }

    @Test
    void invoiceRequestDates() throws Exception {
        InvoiceRequest request = Utils.fromJson("{\"dateAndTimeOfIssue\":\"2024-03-01T10:15:30.500+01:00\","
                + "\"referentDocumentDT\":\"2024-07-01T10:15:30\",\"invoiceType\":\"Normal\"}", InvoiceRequest.class);
        // The explicit +01:00 offset moves 10:15:30.500 to 09:15:30.500 UTC.
        assertEquals(java.time.Instant.parse("2024-03-01T09:15:30.500Z"), request.dateAndTimeOfIssue.toInstant());
        // The value has no offset, and the expected instant is two hours earlier. So the parser
        // must apply a zone that is UTC+2 on that day.
        assertEquals(java.time.Instant.parse("2024-07-01T08:15:30Z"), request.referentDocumentDT.toInstant());
        JsonMappingException e = assertThrows(JsonMappingException.class,
                () -> Utils.fromJson("{\"dateAndTimeOfIssue\":\"juce\"}", InvoiceRequest.class));
        // A value that does not parse fails the mapping, and the error path names the field.
        assertEquals("dateAndTimeOfIssue", e.getPath().get(0).getFieldName());
        assertFalse(request.isInvoiceType(rs.sydador.lpfr.model.esdc.InvoiceType.Copy));
    }
}
