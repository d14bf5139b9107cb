/*
 * Stand-in for the app's local companion service (not in this repository) on 127.0.0.1:8788.
 * It serves what the app calls and nothing more:
 *   POST /save  keeps the settings JSON the app sends (gate, delay_ms, numbers); each save replaces the last
 *   GET  /json  answers {"config": <last saved settings>}, or {} before any save
 *   POST /log   prints the log line it receives on standard output
 * Run with the JDK alone: java stubs/RustService.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RustService {

    private static volatile String saved;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8788), 0);
        server.createContext("/save", ex -> {
            saved = body(ex).trim();
            reply(ex, "ok");
        });
        server.createContext("/json", ex -> reply(ex, saved == null ? "{}" : "{\"config\":" + saved + "}"));
        server.createContext("/log", ex -> {
            System.out.println(body(ex));
            reply(ex, "ok");
        });
        server.start();
        System.out.println("Companion stand-in listening on http://127.0.0.1:8788");
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
