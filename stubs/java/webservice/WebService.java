/*
 * Stand-in for the app's web service (the vendor's server at Utility.URL), which can't be had.
 * A small HTTP server on this machine answering the JSON posts of SaveEmailAddress,
 * ChangeSecurityEmailActivity and ForgotPasswordActivity: add_device, send_message, verify_code.
 * No mail server can be had either: each mail it sends is appended to its outbox file (system
 * property webservice.outbox, default target/outbox.txt). State is kept in memory.
 * Run it with: java -cp <classes>:<gson.jar> webservice.WebService (port from applock.url, 8099).
 */
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebService {

    private static final String CODE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final HttpServer server;
    private final File outbox;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** device id -> its details (brand, product, version_sdk, email) */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    /** device id + "\n" + email -> the last code sent */
    private final Map<String, String> codes = new HashMap<>();

    private WebService(int port, File outbox) throws IOException {
        this.outbox = outbox;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/add_device", new Endpoint() {
            @Override
            Map<String, Object> answer(JsonObject body) {
                return addDevice(body);
            }
        });
        server.createContext("/send_message", new Endpoint() {
            @Override
            Map<String, Object> answer(JsonObject body) throws IOException {
                return sendMessage(body);
            }
        });
        server.createContext("/verify_code", new Endpoint() {
            @Override
            Map<String, Object> answer(JsonObject body) {
                return verifyCode(body);
            }
        });
        server.start();
    }

    /** Starts the service on this port of localhost (0: any free port). */
    public static WebService start(int port) throws IOException {
        return new WebService(port, new File(System.getProperty("webservice.outbox", "target/outbox.txt")));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized Map<String, Object> addDevice(JsonObject body) {
        String device = text(body, "device");
        String email = text(body, "email");
        if (device == null || email == null) {
            return reply(false, "device and email are required");
        }
        Map<String, String> details = new HashMap<>();
        details.put("brand", text(body, "brand"));
        details.put("product", text(body, "product"));
        details.put("version_sdk", text(body, "version_sdk"));
        details.put("email", email);
        devices.put(device, details);
        Map<String, Object> reply = reply(true, "Device registered");
        Map<String, Object> registerApp = new LinkedHashMap<>();
        registerApp.put("email", email);
        reply.put("register_app", registerApp);
        return reply;
    }

    private synchronized Map<String, Object> sendMessage(JsonObject body) throws IOException {
        String device = text(body, "device");
        String email = text(body, "email");
        if (device == null || email == null || !devices.containsKey(device)
                || !email.equals(devices.get(device).get("email"))) {
            return reply(false, "This email is not registered for this device");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        codes.put(device + "\n" + email, code.toString());
        File dir = outbox.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
        try {
            out.write("To: " + email + "\nSubject: App Lock reset code\nCode: " + code + "\n\n");
        } finally {
            out.close();
        }
        return reply(true, "A reset code has been sent to " + email);
    }

    private synchronized Map<String, Object> verifyCode(JsonObject body) {
        String code = text(body, "code");
        String lastCode = codes.get(text(body, "device") + "\n" + text(body, "email"));
        if (code == null || !code.equals(lastCode)) {
            return reply(false, "The reset code is not valid");
        }
        return reply(true, "Reset code verified");
    }

    private static String text(JsonObject body, String name) {
        JsonElement element = body == null ? null : body.get(name);
        if (element == null || !element.isJsonPrimitive() || element.getAsString().trim().isEmpty()) {
            return null;
        }
        return element.getAsString().trim();
    }

    private static Map<String, Object> reply(boolean status, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("message", message);
        return reply;
    }

    private abstract class Endpoint implements HttpHandler {
        abstract Map<String, Object> answer(JsonObject body) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                JsonObject body;
                try {
                    body = gson.fromJson(new String(readAll(exchange.getRequestBody()), "UTF-8"), JsonObject.class);
                } catch (RuntimeException e) {
                    body = null;
                }
                byte[] json = gson.toJson(body == null ? reply(false, "bad request") : answer(body)).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, json.length);
                OutputStream out = exchange.getResponseBody();
                out.write(json);
                out.close();
            } finally {
                exchange.close();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = URI.create(System.getProperty("applock.url", "http://localhost:8099/")).getPort();
        WebService service = start(port == -1 ? 8099 : port);
        System.out.println("App Lock web service stand-in on http://localhost:" + service.getPort()
                + "/ ; outbox: " + service.outbox.getAbsolutePath());
    }
}
