/* Stand-in for the Wehco account verification service. Plain and refusing: no e-mail/password is valid. */
package standin;

import java.io.IOException;

public final class WehcoService implements StandInServer.Service {

    @Override
    public String path() {
        return "/wehco/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (request.path.equals("verifyaccount") && request.query.containsKey("email")) {
            request.send(200, "application/json", "{\"Valid\":false}");
        } else {
            request.send(404, "text/plain", "not found");
        }
    }
}
