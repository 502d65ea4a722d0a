/*
 * Serves three form-encoded POST endpoints on the loopback address; each needs a deviceId and
 * answers 401 with an error body when refused. Every successful login, refresh or decode goes
 * through issue(), which gives the device a new random refresh token that replaces its earlier one
 * and returns JSON with an expiry an hour ahead. A decode succeeds for "signin:" followed by a
 * known user or for the device's current token, and a refresh needs only an existing session for
 * the device.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-on service the app calls, which cannot be had here: a small HTTP server
 * on 127.0.0.1 for login, token refresh and QR decode, answering in the QRCodeModel shape. It
 * keeps a user table and the session it issued to each device; a QR text "signin:USER" signs
 * that user in on the scanning device. Unknown users, wrong passwords and unknown tokens or
 * devices get 401. Start it by hand with
 * {@code java -cp target/test-classes standin.SignOnServer PORT USER:PASSWORD...}.
 */
public final class SignOnServer implements Closeable {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** deviceId -> {userId, refreshedToken} of the session issued to that device */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SignOnServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/incubator/sec/app/login", exchange -> answer(exchange, form(exchange),
                "login"));
        server.createContext("/incubator/sec/qrcode/token/refresh", exchange -> answer(exchange, form(exchange),
                "refresh"));
        server.createContext("/incubator/sec/qrcode/decode/json", exchange -> answer(exchange, form(exchange),
                "decode"));
        server.start();
    }

    public SignOnServer addUser(String userId, String password) {
        passwords.put(userId, password);
        return this;
    }

    /** The refresh token of the device's current session, or null. */
    public String tokenOf(String deviceId) {
        String[] session = sessions.get(deviceId);
        return session == null ? null : session[1];
    }

    /** Signs the user in on the device and returns the model as JSON, or null when refused. */
    public String login(String userId, String password, String deviceId) {
        if (password == null || !password.equals(passwords.get(userId))) {
            return null;
        }
        return issue(userId, deviceId);
    }

    private String refresh(String deviceId) {
        String[] session = sessions.get(deviceId);
        return session == null ? null : issue(session[0], deviceId);
    }

    private String decode(String token, String deviceId) {
        if (token.startsWith("signin:") && passwords.containsKey(token.substring(7))) {
            return issue(token.substring(7), deviceId);
        }
        String[] session = sessions.get(deviceId);
        return session != null && session[1].equals(token) ? issue(session[0], deviceId) : null;
    }

    private String issue(String userId, String deviceId) {
        String token = UUID.randomUUID().toString();
        sessions.put(deviceId, new String[]{userId, token});
        String expired = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        return "{\"userId\":\"" + userId + "\",\"expired\":\"" + expired + "\",\"refreshedToken\":\"" + token
                + "\",\"jwt\":\"jwt." + UUID.randomUUID() + "\",\"error\":null}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void answer(HttpExchange exchange, Map<String, String> form, String call) throws IOException {
        String deviceId = form.getOrDefault("deviceId", "");
        String json = null;
        if ("POST".equals(exchange.getRequestMethod()) && !deviceId.isEmpty()) {
            switch (call) {
                case "login":
                    json = login(form.get("userId"), form.get("password"), deviceId);
                    break;
                case "refresh":
                    json = refresh(deviceId);
                    break;
                default:
                    json = decode(form.getOrDefault("token", ""), deviceId);
                    break;
            }
        }
        int status = json == null ? 401 : 200;
        byte[] bytes = (json == null ? "{\"error\":\"unauthorized\"}" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SignOnServer server = new SignOnServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            server.addUser(user[0], user[1]);
        }
        System.out.println("sign-on stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
