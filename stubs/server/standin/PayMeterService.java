/*
 * Stand-in for the PayMeter (Solrora) service. Plain and refusing: every content authorization answers "login
 * required" (statusCode 200) with a session identifier, and every sign-in is refused (401, wrong credentials).
 */
package standin;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayMeterService implements StandInServer.Service {

    @Override
    public String path() {
        return "/paymeter/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (request.path.equals("authorize") && request.method().equals("POST")) {
            authorize(request);
        } else if (request.path.startsWith("signin/")) {
            request.exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"PayMeter\"");
            request.send(401, "application/json", "{\"message\":\"Username or password not found\"}");
        } else {
            request.send(404, "text/plain", "not found");
        }
    }

    private void authorize(StandInServer.Request request) throws IOException {
        try {
            JSONObject body = new JSONObject(request.bodyText());
            if (body.optString("contentId").isEmpty()) {
                request.send(400, "application/json", "{\"message\":\"contentId missing\"}");
                return;
            }
            String session = body.optString("sessionId");
            JSONObject answer = new JSONObject();
            answer.put("sessionIdentifier", session.isEmpty() ? UUID.randomUUID().toString() : session);
            answer.put("statusCode", "200");
            answer.put("statusMsg", "Login required");
            request.send(200, "application/json; charset=UTF-8", answer.toString());
        } catch (JSONException e) {
            request.send(400, "application/json", "{\"message\":\"invalid JSON\"}");
        }
    }
}
