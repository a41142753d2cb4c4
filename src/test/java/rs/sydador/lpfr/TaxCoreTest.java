/*
 * Checks how the program follows the tax service, using the StubTaxCore server that TestProgram
 * runs. Each test starts with a fresh card without PIN, and TestProgram.enterPin then waits until
 * tax rates have been fetched. Stopping the server and calling check() by hand must switch the
 * program to offline and push that state over the WebSocket. Restarting the server must switch it
 * back. The PKCS#11 test runs only where the softhsm2 library is installed.
 */
package rs.sydador.lpfr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.sydador.lpfr.TestProgram.get;

import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rs.sydador.lpfr.model.esdc.StatusResponse;
import rs.sydador.lpfr.security.provider.SslContextProvider;
import rs.sydador.lpfr.system.Context;

class TaxCoreTest {
    static Context context;

    @BeforeEach
    void cardWithoutPin() throws Exception {
        context = TestProgram.context();
        TestProgram.freshCard(CardTest.AMOUNT_SUM, 5);
    }

    @Test
    void taxRatesAndOnlineState() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        TestProgram.webSocket(messages);
        TestProgram.enterPin();
        StatusResponse status = CardTest.status();
        // These values, 2 for the current group, 3 groups and the first label, come from the tax
        // rate data the test server serves; 0210 marks the online state.
        assertEquals(2, status.currentTaxRates.groupId);
        assertEquals(3, status.allTaxRates.size());
        assertEquals("Ђ", status.currentTaxRates.taxCategories.get(0).taxRates.get(0).label);
        assertTrue(status.gsc.contains("0210"));

        TestProgram.taxCore.stop(0);
        try {
            // check() is called directly so the offline state is seen at once, without waiting for
            // a periodic check.
            context.taxCoreService.check();
            assertTrue(CardTest.status().gsc.contains("0220"));
            assertTrue(get("/api/internal/status").contains("\"taxCoreApiState\":\"Offline\""));
            TestProgram.waitFor(() -> messages.contains("{\"type\":\"StatusUpdate\",\"data\":\"RUNNING_OFFLINE\"}"));
        } finally {
            // Restarting assigns a new server to TestProgram.taxCore on the same port, so the
            // card's service URL stays valid.
            TestProgram.startTaxCore();
        }
        context.taxCoreService.check();
        assertTrue(CardTest.status().gsc.contains("0210"));
        TestProgram.waitFor(() -> messages.contains("{\"type\":\"StatusUpdate\",\"data\":\"RUNNING_ONLINE\"}"));
    }

    @Test
    void internalStatusShowsTaxServiceAndLicence() throws Exception {
        TestProgram.enterPin();
        String status = get("/api/internal/status");
        for (String field : new String[]{"\"taxCoreApiState\":\"Online\"", "\"isInternetAvailable\":true",
                "\"licenceStatus\":\"Unlicensed\"", "\"licences\":[]", "\"licence\":null", "\"licenceOwner\":null"}) {
            assertTrue(status.contains(field), field);
        }
        assertNotNull(context.taxCoreService.getLastOnLine());
        // The internal status gives lastOnlineDateTime as milliseconds since the epoch.
        assertTrue(status.contains("\"lastOnlineDateTime\":" + context.taxCoreService.getLastOnLine().getTime()));
    }

    @Test
    void tokenThroughSunPkcs11WhenChosen() throws Exception {
        assumeTrue(TestProgram.softhsm(), "softhsm2 is not installed");
        // The security provider is chosen through system properties before the PIN is entered. In
        // the finally block the provider property is cleared and the provider removed, so later
        // tests use the default path.
        System.setProperty("LPFR_SECURITY_PROVIDER", SslContextProvider.PROVIDER_SUN_PKCS11);
        System.setProperty("LPFR_PKCS11_LIB", TestProgram.PKCS11_LIB);
        try {
            TestProgram.enterPin();
            assertNotNull(Security.getProvider("SunPKCS11-SmartCard"));
            assertEquals(Lpfr.State.RUNNING_ONLINE, context.lpfr.getState());
        } finally {
            System.clearProperty("LPFR_SECURITY_PROVIDER");
            Security.removeProvider("SunPKCS11-SmartCard");
        }
    }
}
