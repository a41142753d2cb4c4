/*
 * Starts the program once per test run and gives tests helpers to drive it. The first context()
 * call picks free ports, writes the card data with the tax service URL in it, and starts the test
 * tax and licence servers. It then writes settings.json and waits until the program asks for a
 * PIN. Card presence is controlled by the file "inserted" in the card folder, and card counters by
 * card.properties. card() and freshCard() wait until the program has reacted. request and get send
 * JSON to the chosen address, and waitFor polls for up to 10 seconds.
 */
package rs.sydador.lpfr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpsServer;

import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.system.Context;
import stub.StubLicenceServer;
import stub.StubTaxCore;

/**
 * The program as main starts it, once per test run, with the stand-ins of stubs/ on free ports, the
 * card data in target/test-card and the data folder in target/test-data (see the pom's surefire part).
 */
public class TestProgram {
    /**
     * Read from the system property stub.card.dir; the test run must set it.
     */
    public static final Path CARD = Path.of(System.getProperty("stub.card.dir"));
    public static final String PIN = "1234";
    public static int taxPort;
    public static HttpsServer taxCore;
    public static String address;
    public static final String PKCS11_LIB = "/usr/lib/softhsm/libsofthsm2.so";
    private static boolean softhsmLoaded;
    private static Context context;
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Synchronized with a null check, so only the first caller starts the program and later
     * callers get the same context.
     */
    public static synchronized Context context() throws Exception {
        if (context == null) {
            // The tax port is picked first because make-card writes the tax service URL into the
            // card data.
            taxPort = freePort();
            run("stubs/make-card", CARD.toString(), "https://localhost:" + taxPort + "/");
            startTaxCore();
            int licencePort = freePort();
            StubLicenceServer.start(licencePort);
            address = "http://localhost:" + freePort();
            Path data = Path.of(System.getProperty("LPFR_DATA_FOLDER"));
            Files.createDirectories(data);
            // Settings are written before Lpfr.start, so the program listens on the chosen address
            // and uses the test licence server.
            Files.writeString(data.resolve("settings.json"), "{\"webserverAddress\":\"" + address
                    + "\",\"licenceServerAddress\":\"http://localhost:" + licencePort + "/\"}");
            context = Lpfr.start();
            waitFor(() -> context.lpfr.getState() == Lpfr.State.PIN_REQUIRED && !context.taxCoreService.isNotReady());
        }
        return context;
    }

    public static void startTaxCore() throws Exception {
        taxCore = StubTaxCore.start(taxPort, CARD, Path.of("stubs"));
    }

    public static void run(String... command) throws IOException, InterruptedException {
        // The exit code must be 0, and the message shows the command line.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed right away, so the port is
        // free for the server that uses it next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls 100 ms apart, about 10 s. The final assert checks once more and fails
        // the test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not reached in 10 s");
    }

    public static HttpResponse<String> request(String method, String path, String json, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        // Extra headers are given as name and value pairs, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String get(String path) throws Exception {
        HttpResponse<String> response = request("GET", path, null);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Pulls the card or puts it back, and waits until the program has seen it.
     */
    public static void card(boolean inserted) throws Exception {
        Path file = CARD.resolve("inserted");
        if (inserted) {
            // The file's existence stands for the card being in the reader; its content does not
            // matter.
            Files.writeString(file, "");
            waitFor(() -> context.secureElementService.isReady());
        } else {
            Files.deleteIfExists(file);
            waitFor(() -> context.lpfr.getState() == Lpfr.State.SMART_CARD_NOT_PRESENT);
        }
    }

    /**
     * A fresh card session without PIN, with the stand-in card's counters set as given, once the
     * program has read the tax service's configuration.
     */
    public static void freshCard(long amountSum, int pinTriesLeft) throws Exception {
        card(false);
        // The counters are rewritten while the card is out, so the program reads them when the
        // card is inserted again.
        Files.writeString(CARD.resolve("card.properties"), "pin=" + PIN + "\npinTriesLeft=" + pinTriesLeft
                + "\namountSum=" + amountSum + "\namountLimit=20000000000\nseVersion=3.1.2\nappletVersion=3.0.0\n");
        card(true);
        waitFor(() -> !context.taxCoreService.isNotReady());
    }

    /**
     * Opens the messaging WebSocket; what it receives lands in the queue.
     */
    public static WebSocket webSocket(BlockingQueue<String> messages) throws Exception {
        return client.newWebSocketBuilder().buildAsync(URI.create(address.replace("http", "ws") + ApiService.WEBSOCKET_PATH), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                // The text is copied with toString, because the WebSocket API does not promise
                // that the data stays unchanged after onText returns.
                messages.add(data.toString());
                // Requests the next message; without this the listener receives nothing after the
                // first one.
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Loads the card's key and certificate into a softhsm2 token once; false where softhsm2 is missing.
     */
    public static synchronized boolean softhsm() throws Exception {
        if (!Files.exists(Path.of(PKCS11_LIB))) {
            return false;
        }
        // The token is loaded only once per run, even when several tests ask for it.
        if (!softhsmLoaded) {
            run("stubs/softhsm", CARD.toString());
            softhsmLoaded = true;
        }
        return true;
    }

    public static void enterPin() throws Exception {
        assertEquals("\"0100\"", request("POST", "/api/v3/pin", "\"" + PIN + "\"").body());
        // The PIN is accepted before the tax rates arrive, so this waits until the program has
        // fetched them.
        waitFor(() -> context.taxCoreService.getAllTaxRates() != null);
    }
}
