/*
 * Stand-in for the beacon service of the proximity SDK (com.elnotec): registers devices (answering with the
 * configuration payload of stubs/data/elnotec/register.json), answers nearby requests with the signals of
 * stubs/data/elnotec/nearby.json within the radius of the location sent (or matching the beacons ranged) and the
 * actions that name them, sets and removes aliases (refusing an alias another device holds), and keeps location
 * updates, log batches and the webhook posts the actions name (a test may have a hook refuse its posts).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconService implements StandInServer.Service {

    /** A webhook post: the hook's name (the last path part) and the body. */
    public static final class Webhook {
        public final String name;
        public final JSONObject body;

        Webhook(String name, JSONObject body) {
            this.name = name;
            this.body = body;
        }
    }

    /** The last registration of each device. */
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<String, JSONObject>();
    /** The alias of each device. */
    public final Map<String, String> aliases = new ConcurrentHashMap<String, String>();
    /** The last location update of each device. */
    public final Map<String, JSONObject> locations = new ConcurrentHashMap<String, JSONObject>();
    public final List<JSONObject> nearbyRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> logBatches = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<Webhook> webhooks = Collections.synchronizedList(new ArrayList<Webhook>());
    /** Hooks whose posts are kept but answered 503. */
    public final Set<String> refusedWebhooks = ConcurrentHashMap.newKeySet();

    @Override
    public String path() {
        return "/elnotec/";
    }

    /** The webhook posts of one hook. */
    public List<JSONObject> webhooks(String name) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (webhooks) {
            for (Webhook webhook : webhooks) {
                if (webhook.name.equals(name)) {
                    found.add(webhook.body);
                }
            }
        }
        return found;
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        String[] parts = request.path.split("/");
        String method = request.method();
        try {
            JSONObject body = request.body().length == 0 ? new JSONObject() : new JSONObject(request.bodyText());
            if (parts.length == 5 && request.path.startsWith("api/v3/devices/") && parts[4].equals("register")
                    && method.equals("POST")) {
                register(request, parts[3], body);
            } else if (parts.length == 6 && request.path.startsWith("api/v3/devices/") && parts[4].equals("alias")) {
                alias(request, parts[3], method, body);
            } else if (parts.length == 5 && request.path.startsWith("api/v3/devices/") && parts[4].equals("update")
                    && method.equals("POST")) {
                locations.put(parts[3], body);
                send(request, 200, new JSONObject());
            } else if (request.path.equals("api/v5/beacons/nearby") && method.equals("PUT")) {
                nearby(request, body);
            } else if (request.path.equals("api/v4/beacons/logs") && method.equals("POST")) {
                if (body.optString("device_id").isEmpty() || body.optString("application_id").isEmpty()) {
                    send(request, 400, error("device_id and application_id are required"));
                    return;
                }
                logBatches.add(body);
                send(request, 200, new JSONObject().put("status", "ok"));
            } else if (parts.length == 2 && parts[0].equals("webhooks") && method.equals("POST")) {
                webhooks.add(new Webhook(parts[1], body));
                if (refusedWebhooks.contains(parts[1])) {
                    send(request, 503, error("unavailable"));
                } else {
                    send(request, 200, new JSONObject().put("received", true));
                }
            } else {
                send(request, 404, error("not found"));
            }
        } catch (JSONException e) {
            send(request, 400, error("invalid JSON"));
        }
    }

    private void register(StandInServer.Request request, String deviceId, JSONObject body)
            throws IOException, JSONException {
        if (body.optString("application_id").isEmpty() || body.optJSONObject("device_info") == null) {
            send(request, 400, error("application_id and device_info are required"));
            return;
        }
        registrations.put(deviceId, body);
        JSONObject answer = data("register.json");
        String alias = aliases.get(deviceId);
        answer.put("alias", alias != null ? alias : deviceId);
        send(request, 200, answer);
    }

    private synchronized void alias(StandInServer.Request request, String deviceId, String method, JSONObject body)
            throws IOException, JSONException {
        if (method.equals("DELETE")) {
            if (aliases.remove(deviceId) == null) {
                send(request, 404, error("no alias set"));
            } else {
                send(request, 200, new JSONObject());
            }
        } else if (method.equals("POST")) {
            String alias = body.optString("alias");
            for (Map.Entry<String, String> held : aliases.entrySet()) {
                if (held.getValue().equals(alias) && !held.getKey().equals(deviceId)) {
                    send(request, 409, error("alias in use"));
                    return;
                }
            }
            if (alias.isEmpty()) {
                send(request, 422, error("alias required"));
                return;
            }
            aliases.put(deviceId, alias);
            send(request, 200, new JSONObject().put("alias", alias));
        } else {
            send(request, 405, error("method not allowed"));
        }
    }

    private void nearby(StandInServer.Request request, JSONObject body) throws IOException, JSONException {
        if (body.optString("device_id").isEmpty() || body.optString("application_id").isEmpty()) {
            send(request, 400, error("device_id and application_id are required"));
            return;
        }
        nearbyRequests.add(body);
        JSONObject data = data("nearby.json");
        double radius = data.getJSONObject("meta").getDouble("radius_meters");
        JSONObject loc = body.optJSONObject("loc");
        JSONArray ranged = body.optJSONArray("ranged_beacons");
        JSONArray signals = new JSONArray();
        Set<String> ids = new HashSet<String>();
        JSONArray all = data.getJSONArray("signals");
        for (int i = 0; i < all.length(); i++) {
            JSONObject signal = all.getJSONObject(i);
            JSONObject at = signal.getJSONObject("location");
            boolean near = loc != null && metres(loc.getDouble("lat"), loc.getDouble("lon"),
                    at.getDouble("lat"), at.getDouble("lon")) <= radius;
            if (near || ranged(signal, ranged)) {
                signals.put(signal);
                ids.add(signal.getString("id"));
            }
        }
        JSONArray actions = new JSONArray();
        JSONArray allActions = data.getJSONArray("actions");
        String host = "http://" + request.header("Host");
        for (int i = 0; i < allActions.length(); i++) {
            JSONObject action = allActions.getJSONObject(i);
            JSONArray named = action.getJSONArray("signal_ids");
            for (int j = 0; j < named.length(); j++) {
                if (ids.contains(named.getString(j))) {
                    action.put("url", host + action.getString("url"));
                    actions.put(action);
                    break;
                }
            }
        }
        send(request, 200, new JSONObject().put("signals", signals).put("actions", actions)
                .put("meta", data.getJSONObject("meta")));
    }

    private static boolean ranged(JSONObject signal, JSONArray ranged) throws JSONException {
        JSONObject ibeacon = signal.optJSONObject("ibeacon");
        for (int i = 0; ibeacon != null && ranged != null && i < ranged.length(); i++) {
            JSONObject reading = ranged.getJSONObject(i);
            if (reading.optString("uuid").equalsIgnoreCase(ibeacon.getString("uuid"))
                    && reading.optInt("major") == ibeacon.getInt("major")
                    && reading.optInt("minor") == ibeacon.getInt("minor")) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject data(String name) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(StandInServer.data("elnotec/" + name).toPath());
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }

    private static void send(StandInServer.Request request, int status, JSONObject json) throws IOException {
        request.send(status, "application/json", json.toString());
    }
}
