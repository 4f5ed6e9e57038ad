// Stand-in for the transit agency's web API (agency data, buses, arrival times, schedules, stop notifications, installs).
package com.rensatix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the agency in stubs/data/agency.json and computes everything else from
 * stubs/data/service.json (each route's all-day loop: first and last trip, headway, minutes from a
 * trip's start to each stop, and the buses driving it) and this machine's clock, the same clock the
 * app reads. Files under stubs/data/static are served under /static/.
 */
public class TransitApiServer {

    /** A stop notification as the API keeps it. */
    public static final class Notification {
        public final int id, stopId, routeId, warning;
        public final long alertTime;
        public final String regId, appId;

        Notification(int id, String regId, String appId, int stopId, int routeId, long alertTime, int warning) {
            this.id = id;
            this.regId = regId;
            this.appId = appId;
            this.stopId = stopId;
            this.routeId = routeId;
            this.alertTime = alertTime;
            this.warning = warning;
        }
    }

    private static final int DAY = 24 * 60 * 60;

    private final Path dataDir;
    private HttpServer server;
    private String agencyText;
    /** The agencyID that agency.json holds, the only one agency/data answers for. */
    private String agencyId;
    private final Map<Integer, JSONObject> stops = new HashMap<>();
    /** Each route of agency.json merged with its entry of service.json, by routeID. */
    private final Map<Integer, JSONObject> routes = new LinkedHashMap<>();
    private volatile boolean down;
    private final List<Map<String, String>> installs = new ArrayList<>();
    private final List<Notification> notifications = new ArrayList<>();
    private int nextNotificationId = 1;

    public TransitApiServer() {
        this(Paths.get(System.getProperty("first_etz.stubData", "stubs/data")));
    }

    public TransitApiServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public void start(int port) throws IOException {
        agencyText = read("agency.json");
        try {
            load(read("service.json"));
        } catch (JSONException e) {
            throw new IOException("bad data in " + dataDir, e);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "transit-api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void load(String serviceText) throws JSONException {
        JSONObject agency = new JSONObject(agencyText).getJSONObject("agency");
        agencyId = String.valueOf(agency.get("agencyID"));
        JSONArray stopList = agency.getJSONArray("stops");
        for (int i = 0; i < stopList.length(); i++) {
            stops.put(stopList.getJSONObject(i).getInt("stopID"), stopList.getJSONObject(i));
        }
        JSONArray routeList = agency.getJSONArray("routes");
        JSONArray service = new JSONObject(serviceText).getJSONArray("routes");
        for (int i = 0; i < routeList.length(); i++) {
            JSONObject route = routeList.getJSONObject(i);
            for (int j = 0; j < service.length(); j++) {
                if (service.getJSONObject(j).getInt("routeID") == route.getInt("routeID")) {
                    for (Iterator<String> keys = service.getJSONObject(j).keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        route.put(key, service.getJSONObject(j).get(key));
                    }
                }
            }
            routes.put(route.getInt("routeID"), route);
        }
    }

    /** "http://localhost:PORT/", the value for the app's first_etz.api setting. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** While down, every request is answered with HTTP 500. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The parameters of each App/installAndroid call so far. */
    public synchronized List<Map<String, String>> installs() {
        return new ArrayList<>(installs);
    }

    /** The notifications kept for this registration id (any app id). */
    public synchronized List<Notification> notifications(String regId) {
        List<Notification> result = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.regId.equals(regId)) {
                result.add(n);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI());
            if (down) {
                send(exchange, 500, "text/plain", "stand-in is down".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/static/")) {
                serveStatic(exchange, path.substring("/static/".length()));
            } else {
                Object answer = answer(path, q);
                if (answer == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The JSON answer for an API path, or null when there is none (404). */
    private synchronized Object answer(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "/agency/data":
                return agencyId.equals(q.get("agencyID")) ? agencyText.replace("${base}", baseUrl()) : null;
            case "/vehicle/list":
                return new JSONObject().put("vehicles", vehicles(routes.get(number(q.get("routeID"))), now()));
            case "/eta/arrivaltimes":
                return new JSONObject().put("stop", arrivalTimes(q.get("stopID"), q.get("routeID"), now()));
            case "/Schedule/listfortoday":
                return new JSONObject().put("schedule", scheduleForToday(routes.get(number(q.get("routeID")))));
            case "/notification/create":
                return new JSONObject().put("statusCode", createNotification(q) ? 1 : 0);
            case "/notification/list":
                return new JSONObject().put("notifications", listNotifications(q.get("regID"), q.get("appID")));
            case "/notification/delete":
                int before = notifications.size();
                notifications.removeIf(n -> n.id == number(q.get("notificationID")));
                return new JSONObject().put("affectedRows", before - notifications.size());
            case "/App/installAndroid":
                installs.add(q);
                return new JSONObject().put("success", q.get("regID") != null && !q.get("regID").isEmpty());
            default:
                return null;
        }
    }

    /** Seconds since midnight on this machine's clock. */
    private static int now() {
        return LocalTime.now().toSecondOfDay();
    }

    /** Today's trip start times of a route, in minutes since midnight. */
    private static List<Integer> tripStarts(JSONObject route) throws JSONException {
        List<Integer> starts = new ArrayList<>();
        for (int t = minutes(route.getString("first")); t <= minutes(route.getString("last")); t += route.getInt("every")) {
            starts.add(t);
        }
        return starts;
    }

    /** Today's arrivals at the stop at position index of the route, in seconds since midnight. */
    private static List<Integer> arrivals(JSONObject route, int index) throws JSONException {
        List<Integer> times = new ArrayList<>();
        for (int start : tripStarts(route)) {
            times.add((start + route.getJSONArray("offsets").getInt(index)) * 60);
        }
        return times;
    }

    /** Where each bus of the route is now: on the loop of the trip it drives, or absent between trips. */
    private JSONArray vehicles(JSONObject route, int now) throws JSONException {
        JSONArray list = new JSONArray();
        if (route == null) {
            return list;
        }
        JSONArray stopIds = route.getJSONArray("stopsIDs");
        JSONArray offsets = route.getJSONArray("offsets");
        int cycle = route.getInt("cycle") * 60;
        int first = minutes(route.getString("first")) * 60, last = minutes(route.getString("last")) * 60;
        for (int b = 0; b < route.getJSONArray("buses").length(); b++) {
            JSONObject bus = route.getJSONArray("buses").getJSONObject(b);
            int since = now - first - bus.getInt("phase") * 60;
            int tripStart = now - Math.floorMod(since, cycle);
            if (since < 0 || tripStart > last) {
                continue;
            }
            double along = since % cycle;
            // The loop's legs: stop i to stop i + 1, and the last stop back to the first at `cycle`.
            int leg = 0;
            while (leg + 1 < offsets.length() && offsets.getInt(leg + 1) * 60 <= along) {
                leg++;
            }
            int to = (leg + 1) % offsets.length();
            double legEnd = (leg + 1 < offsets.length() ? offsets.getInt(leg + 1) : route.getInt("cycle")) * 60;
            double share = (along - offsets.getInt(leg) * 60) / (legEnd - offsets.getInt(leg) * 60);
            JSONObject from = stops.get(stopIds.getInt(leg)), next = stops.get(stopIds.getInt(to));
            list.put(new JSONObject()
                    .put("vehicleID", bus.getInt("vehicleID"))
                    .put("routeID", route.getInt("routeID"))
                    .put("headsign", bus.getString("headsign"))
                    .put("lat", from.getDouble("lat") + share * (next.getDouble("lat") - from.getDouble("lat")))
                    .put("lng", from.getDouble("lng") + share * (next.getDouble("lng") - from.getDouble("lng")))
                    .put("nextStopName", next.getString("stopName"))
                    .put("etaSeconds", (int) Math.round(legEnd - along)));
        }
        return list;
    }

    /** The next two arrivals at each stop of each route (a filter keeps one stop or one route). */
    private JSONArray arrivalTimes(String stopFilter, String routeFilter, int now) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject route : routes.values()) {
            if (routeFilter != null && route.getInt("routeID") != number(routeFilter)) {
                continue;
            }
            JSONArray stopIds = route.getJSONArray("stopsIDs");
            for (int i = 0; i < stopIds.length(); i++) {
                if (stopFilter != null && stopIds.getInt(i) != number(stopFilter)) {
                    continue;
                }
                List<Integer> next = nextArrivals(route, i, now, 2);
                if (next.isEmpty()) {
                    continue;
                }
                JSONObject eta = new JSONObject().put("stopID", stopIds.getInt(i))
                        .put("routeID", route.getInt("routeID")).put("ETA1", next.get(0) - now);
                if (next.size() > 1) {
                    eta.put("ETA2", next.get(1) - now);
                }
                list.put(eta);
            }
        }
        return list;
    }

    /**
     * The first count arrivals at the stop at position index of the route at or after from, in
     * seconds since today's midnight. The service is the same every day, so after today's last bus
     * come tomorrow's.
     */
    private static List<Integer> nextArrivals(JSONObject route, int index, int from, int count) throws JSONException {
        List<Integer> next = new ArrayList<>();
        for (int day = 0; day < 2 && next.size() < count; day++) {
            for (int time : arrivals(route, index)) {
                if (time + day * DAY >= from && next.size() < count) {
                    next.add(time + day * DAY);
                }
            }
        }
        return next;
    }

    /** Every arrival of the route today, in time order, as "HH:mm:ss" with the stop's name. */
    private JSONArray scheduleForToday(JSONObject route) throws JSONException {
        JSONArray list = new JSONArray();
        if (route == null) {
            return list;
        }
        List<int[]> entries = new ArrayList<>();
        JSONArray stopIds = route.getJSONArray("stopsIDs");
        for (int i = 0; i < stopIds.length(); i++) {
            for (int time : arrivals(route, i)) {
                if (time < DAY) {
                    entries.add(new int[] {time, stopIds.getInt(i)});
                }
            }
        }
        entries.sort((a, b) -> a[0] - b[0]);
        for (int[] e : entries) {
            list.put(new JSONObject()
                    .put("arrivalTime", String.format("%02d:%02d:%02d", e[0] / 3600, e[0] / 60 % 60, e[0] % 60))
                    .put("longName", stops.get(e[1]).getString("stopName")));
        }
        return list;
    }

    /**
     * Keeps a notification for the route's first arrival at the stop at or after now + timediff,
     * due warning minutes before it; false when a value is missing or the route has no such stop.
     */
    private boolean createNotification(Map<String, String> q) throws JSONException {
        String regId = q.get("regID"), appId = q.get("appID");
        try {
            int stopId = Integer.parseInt(q.get("stopID")), routeId = Integer.parseInt(q.get("routeID"));
            int warning = Integer.parseInt(q.get("warning"));
            ZonedDateTime clock = ZonedDateTime.now();
            int now = clock.toLocalTime().toSecondOfDay();
            Integer arrival = firstArrival(routes.get(routeId), stopId, now + Integer.parseInt(q.get("timediff")));
            if (regId == null || appId == null || arrival == null) {
                return false;
            }
            long alertTime = clock.toEpochSecond() - now + arrival - warning * 60L;
            notifications.add(new Notification(nextNotificationId++, regId, appId, stopId, routeId, alertTime, warning));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The route's first arrival at the stop at or after from (seconds since midnight), or null. */
    private static Integer firstArrival(JSONObject route, int stopId, int from) throws JSONException {
        JSONArray stopIds = route == null ? new JSONArray() : route.getJSONArray("stopsIDs");
        for (int i = 0; i < stopIds.length(); i++) {
            if (stopIds.getInt(i) == stopId) {
                List<Integer> next = nextArrivals(route, i, from, 1);
                return next.isEmpty() ? null : next.get(0);
            }
        }
        return null;
    }

    private JSONArray listNotifications(String regId, String appId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Notification n : notifications) {
            if (n.regId.equals(regId) && n.appId.equals(appId)) {
                list.put(new JSONObject().put("notificationID", n.id).put("stopID", n.stopId)
                        .put("routeID", n.routeId).put("alertTime", n.alertTime).put("warning", n.warning));
            }
        }
        return list;
    }

    private void serveStatic(HttpExchange exchange, String name) throws IOException {
        Path dir = dataDir.resolve("static").normalize();
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A request number, or -1 when it is missing or not a number. */
    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "HH:mm" as minutes since midnight. */
    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }
}
