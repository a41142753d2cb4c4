/*
 * Checks how the card and the PIN show in the status and PIN endpoints and in the internal status.
 * Every test ends by restoring a fresh card without PIN, with the default amount sum and 5 PIN
 * tries, so each test starts from the state that TestProgram.freshCard sets up. Result codes are
 * read from the gsc list or from the quoted body of the PIN endpoint.
 */
package rs.sydador.lpfr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.sydador.lpfr.TestProgram.card;
import static rs.sydador.lpfr.TestProgram.enterPin;
import static rs.sydador.lpfr.TestProgram.freshCard;
import static rs.sydador.lpfr.TestProgram.get;
import static rs.sydador.lpfr.TestProgram.request;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.sydador.lpfr.model.esdc.StatusResponse;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

class CardTest {
    /**
     * Card counters are in units of one ten-thousandth: 1250000000 shows as secureElementAmountSum
     * 125000.0000, and the limit 20000000000 shows as 2000000.0000.
     */
    static final long AMOUNT_SUM = 1250000000L;
    static Context context;

    @BeforeAll
    static void start() throws Exception {
        context = TestProgram.context();
    }

    @AfterEach
    void restoreCard() throws Exception {
        freshCard(AMOUNT_SUM, 5);
    }

    static StatusResponse status() throws Exception {
        return Utils.fromJson(get("/api/v3/status"), StatusResponse.class);
    }

    static String pin(String pin) throws Exception {
        HttpResponse<String> response = request("POST", "/api/v3/pin", pin);
        // Only an accepted PIN, which returns "0100", may have status 200; every other answer must
        // come with 423.
        assertEquals(response.body().equals("\"0100\"") ? 200 : 423, response.statusCode());
        return response.body();
    }

    @Test
    void statusFollowsCardAndPin() throws Exception {
        StatusResponse status = status();
        // Before the PIN, code 1500 is listed. After the PIN, 0100 is listed and 1400 is not,
        // because the amount sum is below the audit threshold. Without a card, 1300 comes first
        // and the card fields are null.
        assertTrue(status.isPinRequired);
        assertTrue(status.gsc.contains("1500"));
        assertEquals("AB12CD34", status.uid);
        assertEquals("3.1.2", status.secureElementVersion);
        assertEquals("https://localhost:" + TestProgram.taxPort + "/", status.taxCoreApi);
        enterPin();
        status = status();
        assertFalse(status.isPinRequired);
        assertTrue(status.gsc.contains("0100"));
        assertFalse(status.gsc.contains("1400"));
        card(false);
        status = status();
        assertEquals("1300", status.gsc.get(0));
        assertNull(status.uid);
        assertNull(status.isPinRequired);
    }

    @Test
    void pinChecksInOrder() throws Exception {
        // The order of the checks shows in the codes. An empty body gives 2800, a non-digit gives
        // 2806, and a wrong PIN gives 2100, the five-digit one included. A bare JSON number 1234
        // is accepted. Without a card, the result is 1300.
        assertEquals("\"2800\"", pin(""));
        assertEquals("\"2806\"", pin("\"12a4\""));
        assertEquals("\"2100\"", pin("\"4321\""));
        assertEquals("\"2100\"", pin("\"12345\""));
        assertEquals("\"0100\"", pin("1234"));
        card(false);
        assertEquals("\"1300\"", pin("\"1234\""));
    }

    @Test
    void pinWithoutTaxServiceConfiguration() throws Exception {
        // The tax service is stopped before the card goes back in, so its configuration cannot be
        // read, and the PIN is answered with 2400 rather than checked.
        card(false);
        TestProgram.taxCore.stop(0);
        try {
            card(true);
            assertEquals("\"2400\"", pin("\"1234\""));
        } finally {
            TestProgram.startTaxCore();
        }
    }

    @Test
    void pinTriesRunOut() throws Exception {
        // With one try left, a wrong PIN gives 2100, and after that even the correct PIN gives
        // 2110.
        freshCard(AMOUNT_SUM, 1);
        assertEquals("\"2100\"", pin("\"0000\""));
        assertEquals("\"2110\"", pin("\"1234\""));
    }

    @Test
    void environmentParametersNeedCardAndPin() throws Exception {
        card(false);
        // The endpoint needs both the card and the PIN: without a card the error is 1300, and with
        // a card but no PIN it is 1500.
        HttpResponse<String> response = request("GET", "/api/v3/environment-parameters", null);
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("\"errors\":[\"1300\"]"));
        freshCard(AMOUNT_SUM, 5);
        assertTrue(request("GET", "/api/v3/environment-parameters", null).body().contains("\"errors\":[\"1500\"]"));
        enterPin();
        assertTrue(get("/api/v3/environment-parameters").contains("\"environmentName\":\"Stand-in\""));
    }

    @Test
    void internalStatusShowsTheCard() throws Exception {
        enterPin();
        String status = get("/api/internal/status");
        for (String field : new String[]{"\"secureElementAtr\":\"3B8A80014C5046522D53545542005C\"", "\"businessName\":\"Primer doo\"",
                "\"shopName\":\"Prodavnica 1\"", "\"address\":\"Bulevar kralja Aleksandra 73\"", "\"city\":\"Beograd\"",
                "\"country\":\"RS\"", "\"serialNumber\":\"AB12CD34\"", "\"tin\":\"100000017\"", "\"isCertificateValid\":true",
                "\"appletVersion\":\"3.0.0\"", "\"pinAttemptsLeft\":5", "\"environment\":\"Stand-in\"",
                "\"secureElementAmountSum\":125000.0000", "\"secureElementAmountLimit\":2000000.0000",
                "\"lpfrState\":\"RUNNING_ONLINE\"", "\"theme\":\"SYDADOR\"", "\"name\":\"lpfr.log\""}) {
            assertTrue(status.contains(field), field);
        }
    }

    @Test
    void auditRequiredFromThreeQuartersOfTheLimit() throws Exception {
        // 15000000000 is exactly three quarters of the 20000000000 limit, so an audit is required
        // and 1400 is listed. One unit less, 14999999999, clears the flag.
        freshCard(15000000000L, 5);
        enterPin();
        StatusResponse status = status();
        assertTrue(status.auditRequired);
        assertTrue(status.gsc.contains("1400"));
        assertEquals(Lpfr.State.RUNNING_ONLINE_WARNINGS, context.lpfr.getState());
        assertTrue(get("/api/internal/status").contains("\"warnings\":[\"AuditRequired\"]"));
        freshCard(14999999999L, 5);
        enterPin();
        assertFalse(status().auditRequired);
    }

    @Test
    void readerChoiceAndStoredPin() throws Exception {
        // Reader 1 has no card, so switching to it leaves the program in SMART_CARD_NOT_PRESENT.
        request("POST", "/api/internal/settings", "{\"smartCardReaderName\":\"Stub Reader 1\"}");
        TestProgram.waitFor(() -> context.lpfr.getState() == Lpfr.State.SMART_CARD_NOT_PRESENT);
        assertTrue(status().gsc.contains("1300"));
        // With a stored UID and PIN for the card in reader 0, the PIN is entered without a call to
        // the PIN endpoint.
        request("POST", "/api/internal/settings", "{\"smartCardReaderName\":\"Stub Reader 0\",\"secureElementUid\":\"AB12CD34\",\"secureElementPin\":\"1234\"}");
        try {
            TestProgram.waitFor(() -> context.secureElementService.isPinProvided());
            assertTrue(status().gsc.contains("0100"));
        } finally {
            request("POST", "/api/internal/settings", "{\"smartCardReaderName\":\"\",\"secureElementUid\":\"\",\"secureElementPin\":\"\"}");
        }
    }
}
