/*
 * Stand-in for the Quadevia (TaMetered) paywall service at <app_id>/include_android4.php. It gives the config of
 * the apps in stubs/data/quadevia/config.json, meters each device's distinct articles by product type against the
 * UNREGISTERED thresholds of that config (productsLeft goes below 0 once they are used up), knows no signed-in
 * user, and shows a plain "subscription required" page for popups.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuadeviaService implements StandInServer.Service {

    private final Map<String, Set<String>> readByDeviceAndType = new HashMap<String, Set<String>>();

    @Override
    public String path() {
        return "/quadevia/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        int slash = request.path.indexOf('/');
        if (slash < 0 || !request.path.substring(slash + 1).equals("include_android4.php")) {
            request.send(404, "text/plain", "not found");
            return;
        }
        String appId = request.path.substring(0, slash);
        try {
            JSONObject data = new JSONObject(new String(
                    Files.readAllBytes(StandInServer.data("quadevia/config.json").toPath()), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject().put("app_id", appId);
            String service = String.valueOf(request.query.get("service"));
            if (!data.getJSONArray("apps").toString().contains("\"" + appId + "\"")) {
                answer.put("error", new JSONObject().put("status", -2));
            } else if (service.equals("popups")) {
                request.send(200, "text/html; charset=UTF-8",
                        "<html><body><p>Subscription required to keep reading.</p></body></html>");
                return;
            } else if (service.equals("get_config")) {
                answer.put("error", new JSONObject().put("status", 0)).put("outcome", data.getJSONObject("config"));
            } else if (service.equals("validate")) {
                answer.put("ACI", request.query.get("ACI")).put("error", new JSONObject().put("status", 0))
                        .put("outcome", validate(data.getJSONObject("config"), request.query));
            } else if (service.equals("user_validate")) {
                answer.put("error", new JSONObject().put("status", 0))
                        .put("outcome", new JSONObject().put("isLogged", false));
            } else if (service.equals("logout")) {
                answer.put("error", new JSONObject().put("status", 0));
            } else {
                request.send(400, "text/plain", "unknown service");
                return;
            }
            request.send(200, "application/json", answer.toString());
        } catch (JSONException e) {
            request.send(500, "text/plain", e.toString());
        }
    }

    private synchronized JSONObject validate(JSONObject config, Map<String, String> query) throws JSONException {
        String type = query.get("productType");
        Set<String> read = readByDeviceAndType.computeIfAbsent(query.get("ta_MACHINE_ID") + "/" + type,
                k -> new HashSet<String>());
        read.add(query.get("ACI"));
        int allowed = config.getJSONObject("UNREGISTERED").optInt(type, 0);
        return new JSONObject().put("productType", type).put("productsLeft", allowed - read.size());
    }
}
