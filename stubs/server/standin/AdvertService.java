/*
 * Stand-in for the ad SDK's services (an ad service is not rebuilt: plain answers). Ad requests (banner/...)
 * get one plain ad in the <ad> XML the SDK parses, its HTML naming the size and category asked for; a request
 * without the partner keyword (b) or size (s) is invalid and gets the no-ad answer (empty text/plain), and so does
 * every request while a test has the server out of ads (fill(false)). Tracking
 * beacons, JS error reports, Swirl pings and payloads are accepted and kept. The remote configuration is
 * stubs/data/advert/config-<partner keyword>.json, else config.json (with its ETag); waypoints are those of stubs/data/advert/waypoints.json within
 * 50 km of the location asked for, nearest first; posted ad-attribution events are kept.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdvertService implements StandInServer.Service {

    private static final double NEAR_METERS = 50000;

    private final AtomicInteger requestIds = new AtomicInteger();
    private volatile boolean fill = true;
    private final List<Map<String, String>> adRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> payloads = Collections.synchronizedList(new ArrayList<JSONObject>());

    @Override
    public String path() {
        return "/advert/";
    }

    /** Whether ad requests are filled (a test may have the server run out of ads). */
    public void fill(boolean fill) {
        this.fill = fill;
    }

    /** The ad requests received, as their query parameters. */
    public List<Map<String, String>> adRequests() {
        synchronized (adRequests) {
            return new ArrayList<Map<String, String>>(adRequests);
        }
    }

    /** The other requests received (path and query), e.g. "t?e=TypeError&o=..." or "config?b=...". */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    /** The ad-attribution events posted. */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<JSONObject>(events);
        }
    }

    /** The payload documents delivered. */
    public List<JSONObject> payloads() {
        synchronized (payloads) {
            return new ArrayList<JSONObject>(payloads);
        }
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        String query = request.exchange.getRequestURI().getRawQuery();
        if (!request.path.startsWith("banner")) {
            hits.add(request.path + (query == null ? "" : "?" + query));
        }
        try {
            if (request.path.startsWith("banner")) {
                ad(request);
            } else if (request.path.equals("config")) {
                config(request);
            } else if (request.path.equals("waypoints")) {
                waypoints(request);
            } else if (request.path.equals("events") && request.method().equals("POST")) {
                JSONArray posted = new JSONObject(request.bodyText()).getJSONArray("monitorevents");
                for (int i = 0; i < posted.length(); i++) {
                    events.add(posted.getJSONObject(i));
                }
                request.send(200, "application/json", "{}");
            } else if (request.path.equals("payload") && request.method().equals("POST")) {
                payloads.add(new JSONObject(request.bodyText()));
                request.send(200, "application/json", "{}");
            } else if (request.path.equals("t") || request.path.equals("track") || request.path.equals("swirl/beacon")) {
                request.send(200, "text/plain", "ok");
            } else {
                request.send(404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            request.send(400, "text/plain", "invalid JSON: " + e.getMessage());
        }
    }

    private void ad(StandInServer.Request request) throws IOException {
        Map<String, String> params = request.query;
        adRequests.add(params);
        String keyword = params.get("b");
        String size = params.get("s");
        if (!fill || keyword == null || keyword.isEmpty() || size == null || size.isEmpty()) {
            request.send(200, "text/plain", "");
            return;
        }
        String category = params.containsKey("c") ? params.get("c") : "none";
        String html = "<div class=\"standin-ad\" data-size=\"" + size + "\" data-category=\"" + category + "\">"
                + "Stand-in " + params.get("t") + " ad " + size + ", category " + category + "</div>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ads><ad>"
                + "<response><![CDATA[" + html + "]]></response>"
                + "<useRawResponse>true</useRawResponse>"
                + "<url>" + StandInServer.url("/advert/track?click=" + size) + "</url>"
                + "</ad></ads>";
        request.exchange.getResponseHeaders().set("x-vrv-request-id", "standin-" + requestIds.incrementAndGet());
        request.exchange.getResponseHeaders().set("x-vrv-network-id", "standin");
        request.send(200, "text/xml", xml);
    }

    private void config(StandInServer.Request request) throws IOException {
        // a partner's own configuration where there is one, else the default
        java.io.File partner = StandInServer.data("advert/config-" + request.query.get("b") + ".json");
        byte[] json = Files.readAllBytes((partner.isFile() ? partner : StandInServer.data("advert/config.json")).toPath());
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(json)) + "\"";
        request.exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(request.header("If-None-Match"))) {
            request.send(304, "application/json", new byte[0]);
        } else {
            request.send(200, "application/json", json);
        }
    }

    private void waypoints(StandInServer.Request request) throws IOException, JSONException {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(request.query.get("lat"));
            lon = Double.parseDouble(request.query.get("lon"));
        } catch (RuntimeException e) {
            request.send(400, "application/json", "{\"error\":\"lat and lon required\"}");
            return;
        }
        JSONArray all = new JSONObject(new String(Files.readAllBytes(StandInServer.data("advert/waypoints.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("waypoints");
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject waypoint = all.getJSONObject(i);
            double distance = distance(lat, lon, waypoint.getDouble("latitude"), waypoint.getDouble("longitude"));
            if (distance <= NEAR_METERS) {
                near.add(waypoint.put("distance", distance));
            }
        }
        near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        JSONArray answer = new JSONArray();
        for (JSONObject waypoint : near) {
            waypoint.remove("distance");
            answer.put(waypoint);
        }
        request.send(200, "application/json", new JSONObject().put("waypoints", answer).toString());
    }

    /** Great-circle distance in meters. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
