/*
 * Stand-in for the licence server: whatever it is asked, it refuses with HTTP 403.
 * Usage: java stub.StubLicenceServer [port, default 8099]
 */
package stub;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StubLicenceServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange ->
                StubTaxCore.send(exchange, 403, "{\"status\":403,\"error\":\"Forbidden\",\"message\":\"Device is not licensed\"}"));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("Licence server stand-in on http://localhost:" + port + "/");
    }
}
