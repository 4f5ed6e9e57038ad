// Stand-in for the Twitter REST API's statuses/user_timeline.json, serving the news account in stubs/data/tweets.json.
package com.rensatix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers GET /statuses/user_timeline.json?screen_name=&count=&page= with the account's statuses
 * in the data's order (newest first), one page of count at a time. OAuth headers are not checked.
 * An unknown account gets 404 with Twitter's error body.
 */
public class TwitterStandIn {

    private static final DateTimeFormatter CREATED_AT =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);

    private final Path dataDir;
    private HttpServer server;

    public TwitterStandIn() {
        this(Paths.get(System.getProperty("first_etz.stubData", "stubs/data")));
    }

    public TwitterStandIn(Path dataDir) {
        this.dataDir = dataDir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://localhost:PORT/", the value for twitter4j.restBaseURL. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = TransitApiServer.query(exchange.getRequestURI());
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("tweets.json")), StandardCharsets.UTF_8));
            JSONObject user = data.getJSONObject("user");
            if (!exchange.getRequestURI().getPath().equals("/statuses/user_timeline.json")
                    || !user.getString("screen_name").equalsIgnoreCase(q.getOrDefault("screen_name", ""))) {
                send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
                return;
            }
            // The count has no upper limit here, while Twitter caps user_timeline at 200 statuses
            // per request.
            int count = Integer.parseInt(q.getOrDefault("count", "20"));
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            // The embedded user holds only id, id_str, name and screen_name, far fewer fields than
            // Twitter's user object has.
            JSONObject author = new JSONObject().put("id", user.getLong("id")).put("id_str", String.valueOf(user.getLong("id")))
                    .put("name", user.getString("name")).put("screen_name", user.getString("screen_name"));
            JSONArray statuses = data.getJSONArray("statuses");
            JSONArray timeline = new JSONArray();
            for (int i = (page - 1) * count; i < Math.min(statuses.length(), page * count); i++) {
                JSONObject s = statuses.getJSONObject(i);
                String text = s.getString("text");
                JSONObject status = new JSONObject().put("id", s.getLong("id")).put("id_str", String.valueOf(s.getLong("id")))
                        .put("created_at", CREATED_AT.format(Instant.parse(s.getString("created"))))
                        .put("text", text).put("source", "web").put("user", author);
                // Reply data comes only from a leading @ in the text. Twitter sets
                // in_reply_to_screen_name from the status being answered, and it also gives
                // in_reply_to_status_id and in_reply_to_user_id, which this stub never sets.
                if (text.startsWith("@")) {
                    status.put("in_reply_to_screen_name", text.substring(1, text.indexOf(' ')));
                }
                timeline.put(status);
            }
            send(exchange, 200, timeline.toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "{\"errors\":[{\"code\":131,\"message\":\"" + e.getClass().getSimpleName() + "\"}]}");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
