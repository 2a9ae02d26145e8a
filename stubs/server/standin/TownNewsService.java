/*
 * Stand-in for the TownNews (Blox) user service, under /townnews/ and where a Blox site has it,
 * /tncms/webservice/v1/ (the St. Louis paywall's Blox sign-in, over HTTPS). Plain and refusing: a request without the API
 * key's Basic authorization is refused as such; every user/password is refused with "Failed to authenticate".
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TownNewsService implements StandInServer.Service {

    private final List<String> refused = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public String path() {
        return "/townnews/";
    }

    /** The users refused so far (their API key accepted). */
    public List<String> refusedUsers() {
        synchronized (refused) {
            return new ArrayList<String>(refused);
        }
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (!request.path.equals("user/authenticate/") || !request.method().equals("POST")) {
            request.send(404, "text/plain", "not found");
            return;
        }
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            request.send(401, "application/json",
                    "{\"code\":401,\"status\":\"error\",\"message\":\"Invalid API credentials\"}");
            return;
        }
        String user = StandInServer.parseForm(request.bodyText()).get("user");
        if (user == null) {
            request.send(400, "application/json", "{\"code\":400,\"status\":\"error\",\"message\":\"user missing\"}");
            return;
        }
        refused.add(user);
        request.send(401, "application/json",
                "{\"code\":401,\"status\":\"error\",\"message\":\"Failed to authenticate\"}");
    }
}
