/*
 * Stand-in for the game server, which is not part of this project and cannot be had here. A small
 * program of its own, kept out of the app's build (tools/start.sh runs it from source), so that
 * the app's own code runs against a server on this machine where the HOST resource points. Each
 * answer is computed from the request, as the app's code sends and expects it:
 *   URL_PATH_SEND_LOGS        uuid and logs ({"notifications":[...]}) -> {"success":1|0}
 *   URL_PATH_PN_DEVICE_TOKEN  device_token -> {"success":1|0}
 *   URL_PATH_PAYMENT          receipt (Base64 of the purchase JSON) and signature ->
 *                             {"status":1,"next_url":...} for a purchase with a token, else {"status":0}
 *   the profile image path    multipart "photo" part -> kept in target/uploads/, 200 with
 *                             {"uploadResult":...,"message":...}; 400 without it
 *   any other page            a small HTML page naming its path, with the PHPSESSID session cookie;
 *                             an image path answers the bytes of the app's placeholder image
 * Usage: java -cp <gson jar> stubs/server/GameServer.java [port]   (port 80 by default)
 */

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GameServer {
    static final Path RES = Path.of("src/main/res");
    static final Path UPLOADS = Path.of("target/uploads");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Map<String, String> paths = paths();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, paths);
            } catch (RuntimeException e) {
                log("error: " + e);
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        log("game server stand-in listening on http://localhost:" + port);
    }

    /** The app's paths, read from its string resources. */
    static Map<String, String> paths() throws IOException {
        Map<String, String> paths = new HashMap<>();
        String xml = Files.readString(RES.resolve("values/strings.xml"));
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("<string name=\"(URL_PATH_\\w+|collection_path_\\w+)\">([^<]*)</string>").matcher(xml);
        while (m.find()) {
            paths.put(m.group(1), m.group(2));
        }
        return paths;
    }

    static void handle(HttpExchange exchange, Map<String, String> paths) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (cookie != null ? "  [Cookie: " + cookie + "]" : ""));

        if (path.equals(paths.get("collection_path_update_profile_image"))) {
            byte[] photo = type != null && type.startsWith("multipart/form-data") ? part(body, type, "photo") : null;
            if (photo == null) {
                send(exchange, 400, "application/json", utf8("{\"error\":{\"message\":\"no photo\"}}"));
                return;
            }
            Files.createDirectories(UPLOADS);
            Path file = UPLOADS.resolve("photo-" + System.currentTimeMillis());
            Files.write(file, photo);
            log("  photo: " + photo.length + " bytes kept in " + file);
            send(exchange, 200, "application/json", utf8("{\"uploadResult\":\"" + file.getFileName() + "\",\"message\":\"updated\"}"));
            return;
        }

        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        if (path.equals(paths.get("URL_PATH_SEND_LOGS"))) {
            log("  uuid=" + form.get("uuid") + " logs=" + form.get("logs"));
            boolean ok = form.get("uuid") != null && form.get("logs") != null && parses(form.get("logs"));
            send(exchange, 200, "application/json", utf8("{\"success\":" + (ok ? 1 : 0) + "}"));
        } else if (path.equals(paths.get("URL_PATH_PN_DEVICE_TOKEN"))) {
            String token = form.get("device_token");
            log("  device_token=" + token);
            send(exchange, 200, "application/json", utf8("{\"success\":" + (token != null && !token.isEmpty() ? 1 : 0) + "}"));
        } else if (path.equals(paths.get("URL_PATH_PAYMENT"))) {
            String token = purchaseToken(form.get("receipt"));
            log("  receipt purchaseToken=" + token + " signature=" + form.get("signature"));
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, "application/json", utf8(token == null ? "{\"status\":0}"
                    : "{\"status\":1,\"next_url\":\"http://" + host + "/payment/complete\"}"));
        } else if (path.matches(".*\\.(png|jpg|gif|webp)$")) {
            Path image = RES.resolve("mipmap/" + Path.of(path).getFileName().toString().replaceAll("\\.\\w+$", ".png"));
            if (Files.exists(image)) {
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            } else {
                send(exchange, 404, "text/plain", utf8("not found"));
            }
        } else {
            if (cookie == null || !cookie.contains("PHPSESSID=")) {
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID() + "; Path=/");
            }
            String page = "<html><body><h1>" + path + "</h1>"
                    + (form.containsKey("uuid") ? "<p>uuid: " + form.get("uuid") + "</p>" : "") + "</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String purchaseToken(String receipt) {
        try {
            String purchase = new String(Base64.getDecoder().decode(receipt), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(purchase).getAsJsonObject();
            return json.has("purchaseToken") && !json.get("purchaseToken").getAsString().isEmpty()
                    ? json.get("purchaseToken").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean parses(String logs) {
        try {
            return JsonParser.parseString(logs).getAsJsonObject().get("notifications").isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The bytes of a named part of a multipart/form-data body, or null. */
    static byte[] part(byte[] body, String type, String name) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String content = part.substring(headerEnd + 4, part.length() - 2);
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void log(String line) {
        System.out.println(line);
    }
}
