/*
 * Stand-in for the game's score server, not a rebuild of it. It takes the POST that
 * ServerRequestThread sends to /gamma/req, a body MAXX/R/<name>/<game>/<score> with spaces sent as
 * '_', keeps the best score per name and game, prints each accepted entry and answers the
 * confirmation text that GameCanvas waits for. A malformed body gets HTTP 400.
 * Run it with the JDK alone: java stubs/ScoreServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
    private static final Map<String, Long> best = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/gamma/req", ScoreServer::handle);
        server.start();
        System.out.println("score server listening on 127.0.0.1:8080");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] fields = body.split("/", -1);
        byte[] reply = new byte[0];
        int status = 400;
        if (exchange.getRequestMethod().equals("POST") && fields.length == 5 && fields[0].equals("MAXX")
                && fields[1].equals("R") && !fields[2].isEmpty() && !fields[3].isEmpty() && fields[4].matches("[0-9]{1,18}")) {
            long score = best.merge(fields[2] + "/" + fields[3], Long.parseLong(fields[4]), Math::max);
            System.out.println("entry " + body + " (best " + score + ")");
            reply = "INF/Wynik_zostal_wprowadzony.".getBytes(StandardCharsets.UTF_8);
            status = 200;
        } else {
            System.out.println("refused " + body);
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
