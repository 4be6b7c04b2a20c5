package portalapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the portal's API server (an outside server that cannot be had here), on
 * 127.0.0.1. Its API clients and users, with their menus and menu data, come from a JSON data
 * file (stubs/api/users.json by default); access tokens, user tokens, push tokens and
 * notification reads are kept in memory. Run alone: PortalApiServer [port] [data file].
 */
public class PortalApiServer {
    private final JsonObject data;
    private final HttpServer server;
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final Map<String, Integer> notificationReads = new HashMap<>();

    public PortalApiServer(Path dataFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Set<String> pushTokens(String userId) {
        return new HashSet<>(pushTokens.getOrDefault(userId, new HashSet<String>()));
    }

    public synchronized int notificationReads(String userId) {
        return notificationReads.getOrDefault(userId, 0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, new JsonObject());
        } else if (path.equals("/oauth/token")) {
            oauthToken(exchange, form);
        } else if (!accessTokens.contains(bearer(exchange))) {
            reply(exchange, 401, result("ERROR", "Token de acceso no válido"));
        } else if (path.equals("/loginservices/app-login")) {
            appLogin(exchange, form);
        } else {
            JsonObject user = findUser("userId", form.get("userId"));
            if (user == null) {
                reply(exchange, 200, result("ERROR", "Usuario desconocido"));
            } else {
                userService(exchange, path, form, user);
            }
        }
    }

    private void oauthToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (JsonElement client : data.getAsJsonArray("clients")) {
            JsonObject c = client.getAsJsonObject();
            if ("password".equals(form.get("grant_type")) && matches(c, form, "client_id", "client_secret", "username", "password")) {
                String token = UUID.randomUUID().toString();
                accessTokens.add(token);
                JsonObject json = new JsonObject();
                json.addProperty("access_token", token);
                json.addProperty("token_type", "bearer");
                json.addProperty("expires_in", "3600");
                json.addProperty("scope", form.getOrDefault("scope", "read"));
                reply(exchange, 200, json);
                return;
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_grant");
        reply(exchange, 400, error);
    }

    private void appLogin(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject user = findUser("email", form.get("username"));
        JsonObject json;
        if (user != null && matches(user, form.get("password"), "password")) {
            json = result("OK", "Bienvenido");
            json.addProperty("token", UUID.randomUUID().toString());
            json.addProperty("userId", user.get("userId").getAsString());
        } else {
            json = result("ERROR", "Usuario o contraseña incorrectos");
            json.addProperty("token", "");
            json.add("userId", null);
        }
        reply(exchange, 200, json);
    }

    private void userService(HttpExchange exchange, String path, Map<String, String> form, JsonObject user) throws IOException {
        String userId = user.get("userId").getAsString();
        Set<String> tokens = pushTokens.computeIfAbsent(userId, k -> new HashSet<>());
        switch (path) {
            case "/notificationservices/add-push-token":
                tokens.add(form.get("token"));
                reply(exchange, 200, result("OK", "Token registrado"));
                break;
            case "/notificationservices/remove-push-token":
                boolean removed = tokens.remove(form.get("token"));
                reply(exchange, 200, removed ? result("OK", "Token eliminado") : result("ERROR", "Token desconocido"));
                break;
            case "/notificationservices/mark-notifications-open":
                notificationReads.merge(userId, 1, Integer::sum);
                reply(exchange, 200, result("OK", "Notificaciones leídas"));
                break;
            case "/menuservices/get-user-menus":
                JsonObject menus = result("OK", "");
                menus.add("userMenus", user.get("menus"));
                reply(exchange, 200, menus);
                break;
            case "/menuservices/get-menu-data":
                JsonObject menuData = result("OK", "");
                for (Map.Entry<String, JsonElement> entry : user.getAsJsonObject("menuData").entrySet()) {
                    menuData.add(entry.getKey(), entry.getValue());
                }
                reply(exchange, 200, menuData);
                break;
            default:
                reply(exchange, 404, result("ERROR", "No encontrado"));
        }
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (matches(user.getAsJsonObject(), value, key)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean matches(JsonObject object, Map<String, String> form, String... keys) {
        for (String key : keys) {
            if (!matches(object, form.get(key), key)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(JsonObject object, String value, String key) {
        return value != null && object.has(key) && object.get(key).getAsString().equals(value);
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static JsonObject result(String result, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        json.addProperty("resultMessage", message);
        return json;
    }

    private static Map<String, String> parseForm(String body) {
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

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/api/users.json");
        System.out.println("Portal API stand-in on " + new PortalApiServer(dataFile, port).url());
    }
}
