/*
 * Stand-in for the SHK proxy, which can't be reached here: it answers the app's request for the
 * customer's shop address. Run it with `java stubs/ShkProxyStub.java PORT` and point the app at it
 * with the setting shk_proxy = http://127.0.0.1:PORT/ ; the tests start it on a free loopback port.
 *
 * It reads the posted form fields Id, Bn, Kn, Pw. With Kn and Pw given (not empty, not "-0") it
 * answers {"data":{"list":{"URL":"http://127.0.0.1:PORT/shop/<Id>"}}}, else {"data":{"error":...}}
 * naming the missing field.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ShkProxyStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("SHK proxy stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the stand-in on a loopback port (0: any free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, server.getAddress().getPort()));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int port) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String json;
        if (!given(form.get("Kn"))) {
            json = "{\"data\":{\"error\":\"Kn (Benutzer) fehlt\"}}";
        } else if (!given(form.get("Pw"))) {
            json = "{\"data\":{\"error\":\"Pw (Passwort) fehlt\"}}";
        } else {
            String id = URLEncoder.encode(String.valueOf(form.get("Id")), "UTF-8");
            json = "{\"data\":{\"list\":{\"URL\":\"http://127.0.0.1:" + port + "/shop/" + id + "\"}}}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean given(String value) {
        return value != null && !value.isEmpty() && !value.equals("-0");
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
