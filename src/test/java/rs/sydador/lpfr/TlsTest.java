/*
 * Checks that the SSL contexts made by SslContextProviderFactory present a client certificate to
 * the local tax-service token endpoint only when they should. Each test starts from a fresh card
 * with the PIN entered and opens one HTTPS request per context, reading the outcome from the
 * status code or from an IOException when the handshake itself fails. The SunPKCS11 test picks its
 * provider through system properties, so it clears the provider property and removes the
 * SunPKCS11-SmartCard provider afterwards, leaving later tests on the default path.
 */
package rs.sydador.lpfr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rs.sydador.lpfr.security.provider.SslContextProvider;
import rs.sydador.lpfr.security.provider.SslContextProviderFactory;
import rs.sydador.lpfr.system.Context;

/**
 * The peer is the tax service stand-in's token endpoint: 200 only for a client certificate issued by
 * the stand-in CA, which issued the card's alone; 401 for a connection without one.
 */
class TlsTest {
    static Context context;

    @BeforeEach
    void cardWithPin() throws Exception {
        // The card is reset before the PIN is entered, so each test starts with a verified PIN on
        // a card with the same amounts.
        context = TestProgram.context();
        TestProgram.freshCard(CardTest.AMOUNT_SUM, 5);
        TestProgram.enterPin();
    }

    static int token(SSLContext ssl) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + TestProgram.taxPort + "/api/v3/sdc/token").openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        // Reading the status opens the connection and runs the handshake, so a handshake failure
        // surfaces here as an IOException rather than as a status.
        return connection.getResponseCode();
    }

    @Test
    void gidsPresentsTheCardCertificate() throws Exception {
        SslContextProvider gids = SslContextProviderFactory.getInstancePkcs11(context);
        assertEquals(200, token(gids.getSslContextClientCertificateAuth()));
        // The same provider's plain context carries no client key, so the server gets no
        // certificate.
        assertEquals(401, token(gids.getSslContext()));
        SslContextProvider standard = SslContextProviderFactory.getInstance(SslContextProvider.PROVIDER_DEFAULT, context);
        assertEquals(401, token(standard.getSslContext()));
        // The default provider offers no client-certificate context at all.
        assertNull(standard.getSslContextClientCertificateAuth());
    }

    @Test
    void sunPkcs11PresentsTheTokenCertificate() throws Exception {
        assumeTrue(TestProgram.softhsm(), "softhsm2 is not installed");
        System.setProperty("LPFR_SECURITY_PROVIDER", SslContextProvider.PROVIDER_SUN_PKCS11);
        System.setProperty("LPFR_PKCS11_LIB", TestProgram.PKCS11_LIB);
        try {
            SslContextProvider sunPkcs11 = SslContextProviderFactory.getInstancePkcs11(context);
            assertEquals(200, token(sunPkcs11.getSslContextClientCertificateAuth()));
            assertEquals(401, token(sunPkcs11.getSslContext()));
        } finally {
            System.clearProperty("LPFR_SECURITY_PROVIDER");
            Security.removeProvider("SunPKCS11-SmartCard");
        }
    }

    static SSLContext gidsWithPin(String pin) throws Exception {
        // The result is discarded; the call runs first so that the GIDS key manager factory and
        // GidsKeyStore looked up by name below come after the factory has been set up.
        SslContextProviderFactory.getInstancePkcs11(context);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(SslContextProvider.PROVIDER_GIDS);
        keyManagers.init(KeyStore.getInstance("GidsKeyStore"), pin.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    @Test
    void wrongPinOrPulledCardFailsTheHandshake() throws Exception {
        assertEquals(200, token(gidsWithPin(TestProgram.PIN)));
        // A wrong PIN makes the signing step of the handshake fail.
        assertThrows(IOException.class, () -> token(gidsWithPin("0000")));
        // The context is built while the card is still in the reader; removing the card afterwards
        // must break a handshake made with it.
        SSLContext ssl = SslContextProviderFactory.getInstancePkcs11(context).getSslContextClientCertificateAuth();
        TestProgram.card(false);
        assertThrows(IOException.class, () -> token(ssl));
        TestProgram.card(true);
    }
}
