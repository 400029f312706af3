/*
 * Stand-in for the billing server's check-order endpoint, which can't be reached from here: a
 * small working replacement on the JDK's HTTP server, listening on loopback only. It checks each
 * request as ApiInterceptor signs it: the md5 of the body, the sig (HMAC-SHA1, Base64, keyed with
 * tt + "&", over METHOD&enc(path)&enc(sorted query without sig)) and the body's packageName
 * against pkg. It answers an ApiResponse-shaped JSON: success with code 200 and the checked order
 * in data, or success false with a 4xx code and a message that names the check that failed.
 * Run it as a program with a port (0 for a free one), or start it in the same process.
 */
package checkorder;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CheckOrderServer {
    private final HttpServer server;

    public CheckOrderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/check-order", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CheckOrderServer server = new CheckOrderServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("check-order stand-in listening on " + server.url());
    }

    /** The base URL to give ConstProps.setServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject answer = new JsonObject();
        try {
            JsonObject order = check(exchange, body);
            answer.addProperty("success", true);
            answer.addProperty("code", 200);
            answer.addProperty("message", "order checked");
            answer.add("data", order);
        } catch (Refusal refusal) {
            answer.addProperty("success", false);
            answer.addProperty("code", refusal.code);
            answer.addProperty("message", refusal.getMessage());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static JsonObject check(HttpExchange exchange, byte[] body)
            throws Refusal, GeneralSecurityException {
        Map<String, String> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        for (String name : new String[] {"appid", "v", "tt", "pkg", "md5", "sig"}) {
            if (!query.containsKey(name)) {
                throw new Refusal(400, "missing query parameter " + name);
            }
        }
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)).toString(16);
        if (!String.format("%32s", md5).replace(' ', '0').equals(query.get("md5"))) {
            throw new Refusal(400, "md5 does not match the body");
        }
        String sig = query.remove("sig");
        StringJoiner sorted = new StringJoiner("&");
        query.forEach((name, value) -> sorted.add(name + "=" + value));
        String source = exchange.getRequestMethod().toUpperCase() + "&"
                + URLEncoder.encode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8) + "&"
                + URLEncoder.encode(sorted.toString(), StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((query.get("tt") + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(source.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(sig)) {
            throw new Refusal(401, "sig does not match the request");
        }
        JsonObject order;
        try {
            order = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "the body is not a JSON object");
        }
        JsonElement packageName = order.get("packageName");
        if (packageName == null || !packageName.getAsString().equals(query.get("pkg"))) {
            throw new Refusal(403, "packageName of the order does not match pkg");
        }
        return order;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
