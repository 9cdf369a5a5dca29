// Stand-in for the anti-addiction server, which can't be reached here: plain HTTP on 127.0.0.1,
// the two paths AntiAddiction posts to. It checks what it is sent and computes its answers.
package antiaddiction.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiAddictionServer {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_DIGITS = "10X98765432";

    /** Starts the server on 127.0.0.1 at the given port (0: any free one) and returns it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/behavior/upload", exchange -> answer(exchange, upload(read(exchange))));
        server.createContext("/idcard/check", exchange -> answer(exchange, check(read(exchange))));
        server.start();
        return server;
    }

    private static String read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("  server " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " lantanix-app-name=" + exchange.getRequestHeaders().getFirst("lantanix-app-name") + " " + body);
        return body;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Online and offline records: OK when the body has a collections array. */
    static String upload(String body) {
        try {
            new JSONObject(body).getJSONArray("collections");
            return "{\"errmsg\":\"OK\"}";
        } catch (JSONException e) {
            return "{\"errmsg\":\"collections missing\"}";
        }
    }

    /** Real-name check: status 0 with a pi for a name and a valid ID card number, else status 2. */
    static String check(String body) {
        try {
            JSONObject request = new JSONObject(body);
            String idCard = request.optString("idCard");
            if (!request.optString("realName").isEmpty() && validIdCard(idCard)) {
                return new JSONObject().put("errmsg", "OK").put("status", "0").put("pi", pi(idCard)).toString();
            }
            return "{\"errmsg\":\"OK\",\"status\":\"2\",\"pi\":\"\"}";
        } catch (JSONException e) {
            return "{\"errmsg\":\"bad request\"}";
        }
    }

    /** 18 characters: 17 digits whose 7th to 14th are a real date, and the ISO 7064 MOD 11-2 check character. */
    static boolean validIdCard(String idCard) {
        if (!idCard.matches("\\d{17}[\\dX]")) {
            return false;
        }
        try {
            LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
        } catch (DateTimeParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_DIGITS.charAt(sum % 11) == idCard.charAt(17);
    }

    private static String pi(String idCard) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(idCard.getBytes(StandardCharsets.UTF_8));
            StringBuilder pi = new StringBuilder();
            for (int i = 0; i < 19; i++) {
                pi.append(String.format("%02x", digest[i]));
            }
            return pi.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
