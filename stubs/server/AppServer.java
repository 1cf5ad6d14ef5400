// Stand-in for the app's server and the SMS gateway (neither can be had here): a small HTTP server
// on this machine that keeps users, push ids, pushed messages and gateway texts in memory. It
// serves the app's routes under any prefix (the app's default is /iokay/) and the gateway's
// Messages.json. Run alone: java -cp target/classes:<gson jar> server.AppServer <port>
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {

    /** Registered users: phone number to name. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** Devices: phone number to push id. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Messages pushed to each phone, as texts. */
    public final Map<String, List<String>> pushed = new ConcurrentHashMap<>();
    /** Texts the gateway was asked to send, per number. */
    public final Map<String, List<String>> texts = new ConcurrentHashMap<>();

    private final HttpServer http;

    /** Starts on the loopback address; port 0 takes any free port. */
    public AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String post = "POST".equals(ex.getRequestMethod()) ? read(ex) : null;
        int exists = path.indexOf("/user/exists/");
        if (post != null && path.endsWith("/user/register")) {
            JsonObject user = JsonParser.parseString(post).getAsJsonObject();
            users.put(user.get("PhoneNumber").getAsString(), user.get("Name").getAsString());
            answer(ex, 200, null);
        } else if (post != null && path.endsWith("/user/device")) {
            JsonObject device = JsonParser.parseString(post).getAsJsonObject();
            devices.put(device.get("PhoneNumber").getAsString(), device.get("UniqueValue").getAsString());
            answer(ex, 200, null);
        } else if (exists >= 0) {
            answer(ex, 200, String.valueOf(users.containsKey(path.substring(exists + 13))));
        } else if (post != null && path.endsWith("/messages/send")) {
            JsonObject message = JsonParser.parseString(post).getAsJsonObject();
            JsonArray notPushed = new JsonArray();
            for (JsonElement to : message.getAsJsonArray("To")) {
                String phone = to.getAsJsonObject().get("PhoneNumber").getAsString();
                if (devices.containsKey(phone)) {
                    keep(pushed, phone, message.get("Text").getAsString());
                } else {
                    notPushed.add(to);
                }
            }
            answer(ex, 200, notPushed.toString());
        } else if (post != null && path.endsWith("/Messages.json")) {
            String to = null, body = null;
            for (String field : post.split("&")) {
                String[] kv = field.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                if (kv[0].equals("To")) to = value;
                if (kv[0].equals("Body")) body = value;
            }
            if (to == null || body == null) {
                answer(ex, 400, null);
                return;
            }
            keep(texts, to, body);
            // Any caller is accepted and no credentials are checked, and the 201 carries no body,
            // whereas a real SMS gateway checks the account before sending.
            answer(ex, 201, null);
        } else {
            answer(ex, 404, null);
        }
    }

    private static void keep(Map<String, List<String>> map, String key, String text) {
        List<String> list = map.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (list) {
            list.add(text);
        }
    }

    private static String read(HttpExchange ex) {
        Scanner scanner = new Scanner(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                .useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server stand-in on http://127.0.0.1:" + server.getPort() + "/iokay/");
    }
}
