/*
 * Stand-in for the Dispatch paywall's user service. Plain and refusing: no login succeeds (404, as the service
 * answers unknown credentials), no token is known, nobody is authorized for a product; logout always succeeds.
 */
package standin;

import java.io.IOException;

public final class DispatchService implements StandInServer.Service {

    @Override
    public String path() {
        return "/dispatch/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        switch (request.path) {
            case "user/login":
                request.send(404, "application/json", "{\"error\":\"wrong login or password\"}");
                break;
            case "user/get":
                request.send(404, "application/json", "{\"error\":\"unknown token\"}");
                break;
            case "user/isAuthorized":
                request.send(403, "application/json", "{\"error\":\"not authorized\"}");
                break;
            case "user/logout":
                request.send(200, "application/json", "{}");
                break;
            default:
                request.send(404, "text/plain", "not found");
        }
    }
}
