package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's JSON API, which can't be reached from here: a small HTTP server on
 * 127.0.0.1 that answers the app's requests from its data (stubs/store/store-data.json), held in
 * memory. Paths in the data that start with "/" are answered as addresses on this server.
 */
public class StoreServer {
    public static final File DATA_FILE = new File("stubs/store/store-data.json");
    static final File ICON_FILE = new File("stubs/store/icon.png");

    private final JSONObject data;
    private final HttpServer server;

    public StoreServer(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static JSONObject loadData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(DATA_FILE.toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        StoreServer store = new StoreServer(loadData(), args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Store stand-in at " + store.url());
    }

    public StoreServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/icons/")) {
                send(exchange, "image/png", Files.readAllBytes(ICON_FILE.toPath()));
                return;
            }
            Object answer;
            if (path.equals("/androidapp/v2/service_check")) {
                answer = absolute(data.getJSONArray("bundles"));
            } else if (path.equals("/androidapp/v2/check_for_updates")) {
                String version = "";
                for (String[] field : form(exchange)) {
                    if (field[0].equals("humble_app_version")) {
                        version = field[1];
                    }
                }
                answer = new JSONObject().put("forceappupdate", compareVersions(version, data.getString("minimum_version")) < 0);
            } else {
                JSONObject user = user(exchange);
                if (user == null) {
                    answer = new JSONObject().put("error_id", "login_required");
                } else {
                    answer = userAnswer(exchange, path, user);
                }
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Object userAnswer(HttpExchange exchange, String path, JSONObject user) throws IOException, JSONException {
        JSONArray claimed = user.getJSONArray("claimed");
        JSONArray unclaimed = user.getJSONArray("unclaimed");
        JSONObject orders = data.getJSONObject("orders");
        if (path.equals("/api/v1/user/order")) {
            JSONArray answer = new JSONArray();
            for (int i = 0; i < claimed.length(); i++) {
                answer.put(new JSONObject().put("gamekey", claimed.getString(i)));
            }
            return answer;
        } else if (path.startsWith("/api/v1/order/")) {
            String gamekey = path.substring("/api/v1/order/".length());
            if (indexOf(claimed, gamekey) < 0) {
                return null;
            }
            JSONObject order = (JSONObject) absolute(orders.getJSONObject(gamekey));
            return order.put("gamekey", gamekey);
        } else if (path.equals("/user/unclaimed_orders")) {
            JSONArray answer = new JSONArray();
            for (int i = 0; i < unclaimed.length(); i++) {
                String gamekey = unclaimed.getString(i);
                answer.put(new JSONObject().put("gamekey", gamekey)
                        .put("_product_human_name", orders.getJSONObject(gamekey).getString("product_name")));
            }
            return answer;
        } else if (path.equals("/bundle/claim")) {
            boolean ok = true;
            for (String[] field : form(exchange)) {
                int index = indexOf(unclaimed, field[1]);
                if (!field[0].equals("claimkey") || index < 0) {
                    ok = false;
                    continue;
                }
                unclaimed.remove(index);
                claimed.put(field[1]);
            }
            return new JSONObject().put("ok", ok);
        }
        return null;
    }

    /** The user whose session the request's _simpleauth_sess cookie names, or null. */
    private JSONObject user(HttpExchange exchange) throws JSONException {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders == null) {
            return null;
        }
        JSONObject sessions = data.getJSONObject("sessions");
        for (String header : cookieHeaders) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("_simpleauth_sess") && sessions.has(pair[1])) {
                    return data.getJSONObject("users").getJSONObject(sessions.getString(pair[1]));
                }
            }
        }
        return null;
    }

    private static List<String[]> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String[]> fields = new ArrayList<String[]>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                fields.add(new String[] { URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8") });
            }
        }
        return fields;
    }

    /** A copy in which every string that starts with "/" is an address on this server. */
    private Object absolute(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject copy = new JSONObject();
            for (String key : iterable(source.keys())) {
                copy.put(key, absolute(source.get(key)));
            }
            return copy;
        } else if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(absolute(source.get(i)));
            }
            return copy;
        } else if (value instanceof String && ((String) value).startsWith("/")) {
            return url() + value;
        }
        return value;
    }

    private static Iterable<String> iterable(java.util.Iterator<String> keys) {
        return () -> keys;
    }

    private static int indexOf(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Compares dotted version numbers part by part, a missing part counting as 0. */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
