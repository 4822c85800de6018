/*
 * Stand-in for the tracking server (IntelliTrack or TrackerPal) that the app reports to; the real
 * one can't be had here. JDK only. Start it with
 *     java stubs/TrackingServer.java PORT USER PASSWORD
 * and point the app's gateway setting at http://127.0.0.1 (IntelliTrack: http://127.0.0.1:PORT).
 *
 * It answers the app's form POSTs to /register, /properties, /report, /connect and /disconnect:
 * a registration is accepted when user and password match those it was started with and refused
 * with error code AUTH_FAILED otherwise; the rest are taken. Each request is printed on one line
 * (device, kind, values) and kept; GET / lists all of them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {

    private static final List<String> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/TrackingServer.java PORT USER PASSWORD");
            System.exit(2);
        }
        String user = args[1];
        String password = args[2];
        // Drops a connection whose request doesn't arrive within a second, such as the app's https:
        // try, which this plain http server can't answer
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String kind = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (exchange.getRequestMethod().equals("GET") && kind.isEmpty()) {
                synchronized (received) {
                    answer(exchange, 200, String.join("\n", received) + "\n");
                }
                return;
            }
            Map<String, String> values = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String device = values.remove("device");
            int code = 200;
            String body = "OK";
            if (kind.equals("register")) {
                boolean accepted = password.equals(values.remove("password")) && user.equals(values.get("user"));
                values.put("result", accepted ? "accepted" : "refused");
                if (!accepted) {
                    code = 401;
                    body = "AUTH_FAILED";
                }
            } else if (!List.of("properties", "report", "connect", "disconnect").contains(kind)) {
                code = 404;
                body = "UNKNOWN_REQUEST";
            }
            StringBuilder line = new StringBuilder("device=" + device + " kind=" + kind);
            values.forEach((key, value) -> line.append(' ').append(key).append('=').append(value));
            synchronized (received) {
                received.add(line.toString());
            }
            System.out.println(line);
            answer(exchange, code, body);
        });
        server.start();
        System.out.println("Tracking server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
