/*
 * Stand-in for the EvteNo services: the meter service gives the walls of the zones in stubs/data/evteno/zones.json
 * to apps with a known API key; the API service refuses every sign-in (wrong credentials).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public final class EvteNoService implements StandInServer.Service {

    @Override
    public String path() {
        return "/evteno/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (request.path.equals("api/users/sign_in") && request.method().equals("POST")) {
            request.send(401, "application/json", "{\"error\":\"wrong credentials\"}");
        } else if (request.path.startsWith("meter/zones/")) {
            zone(request, request.path.substring("meter/zones/".length()));
        } else {
            request.send(404, "text/plain", "not found");
        }
    }

    private void zone(StandInServer.Request request, String zoneId) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(
                    Files.readAllBytes(StandInServer.data("evteno/zones.json").toPath()), StandardCharsets.UTF_8));
            if (!data.getJSONArray("apiKeys").toString().contains("\"" + request.query.get("apiKey") + "\"")) {
                request.send(401, "application/json", "{\"error\":\"unknown api key\"}");
            } else if (!data.getJSONObject("zones").has(zoneId)) {
                request.send(404, "application/json", "{\"error\":\"unknown zone\"}");
            } else {
                request.send(200, "application/json", data.getJSONObject("zones").getJSONObject(zoneId).toString());
            }
        } catch (JSONException e) {
            request.send(500, "text/plain", e.toString());
        }
    }
}
