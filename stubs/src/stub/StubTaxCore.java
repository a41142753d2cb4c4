/*
 * Stand-in for the tax service API (a server): HTTPS on localhost with the server certificate that
 * stubs/make-card made, TLS 1.2 (Conscrypt, which the Gids provider uses, cannot check a TLS 1.3
 * server with the JDK's trust manager: google/conscrypt#1033); a client certificate is asked for,
 * not required. Paths follow
 * rs.sydador.lpfr.service.TaxCoreService:
 *   api/v3/sdc/configuration  the configuration from configuration.json
 *   api/v3/sdc/token          a new token, only for a client certificate from the stand-in CA
 *   api/v3/sdc/tax-rates      the tax rates from tax-rates.json, only with a token issued here
 * Usage: java stub.StubTaxCore [port, default 8443]; card folder -Dstub.card.dir (default
 * stubs/data), JSON folder -Dstub.json.dir (default stubs).
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class StubTaxCore {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(int port, Path cardDir, Path jsonDir) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(cardDir.resolve("server.p12")), PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load(cardDir.resolve("truststore.p12")));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                parameters.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(parameters);
            }
        });
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        server.createContext("/api/v3/sdc/configuration", exchange ->
                send(exchange, 200, Files.readString(jsonDir.resolve("configuration.json"))));
        server.createContext("/api/v3/sdc/token", exchange -> {
            try {
                ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            } catch (SSLPeerUnverifiedException e) {
                send(exchange, 401, "{\"message\":\"Client certificate required\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, "{\"token\":\"" + token + "\"}");
        });
        server.createContext("/api/v3/sdc/tax-rates", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("TaxCoreAuthenticationToken");
            if (token == null || !tokens.contains(token)) {
                send(exchange, 401, "{\"message\":\"Token required\"}");
            } else {
                send(exchange, 200, Files.readString(jsonDir.resolve("tax-rates.json")));
            }
        });
        server.start();
        return server;
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port, StubCardProvider.cardDir(), Path.of(System.getProperty("stub.json.dir", "stubs")));
        System.out.println("Tax service stand-in on https://localhost:" + port + "/");
    }
}
