/*
 * Stand-in for the TownNews (Blox) user service. Plain and refusing: a request without the API key's Basic
 * authorization is refused as such; every user/password is refused with "Failed to authenticate".
 */
package standin;

import java.io.IOException;

public final class TownNewsService implements StandInServer.Service {

    @Override
    public String path() {
        return "/townnews/";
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
        if (!StandInServer.parseForm(request.bodyText()).containsKey("user")) {
            request.send(400, "application/json", "{\"code\":400,\"status\":\"error\",\"message\":\"user missing\"}");
            return;
        }
        request.send(401, "application/json",
                "{\"code\":401,\"status\":\"error\",\"message\":\"Failed to authenticate\"}");
    }
}
