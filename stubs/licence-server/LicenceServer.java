/*
 * Stand-in for the licence server, which cannot be had here. It always refuses: to every request
 * it answers the reply that lock_gprs reads as "not activated, ask for the unlock code". It is not
 * part of the MIDlet suite. Start it before the suite: java stubs/licence-server/LicenceServer.java
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {

    /**
     * The port named in the activation address, entry 10 of the /lgx strings.
     */
    static final int PORT = 18457;

    /**
     * lock_gprs XORs the reply's bytes onto 0xff; this one byte gives 0x82, the refusal.
     */
    static final byte[] REFUSAL = { 0x7d };

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            System.out.println("asked about: " + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, REFUSAL.length);
            OutputStream body = exchange.getResponseBody();
            body.write(REFUSAL);
            body.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("licence server stand-in on http://localhost:" + PORT + "/, refusing every code");
    }
}
