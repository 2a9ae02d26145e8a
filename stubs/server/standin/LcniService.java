/*
 * Stand-in for the lcni (Gristmill) paywall service, <paywall_url>/paywall.php: form posts with an action, the
 * device's mobile_id (issued with the first answer when missing) and the app's requestor_id; XML answers with a
 * <code>. Plain and refusing: no reader is signed in, so checkaccess answers "show login, hide content" (20); every
 * login is refused as wrong credentials (30); logout hides the content (11).
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public final class LcniService implements StandInServer.Service {

    @Override
    public String path() {
        return "/lcni/";
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        if (!request.path.equals("paywall.php") || !request.method().equals("POST")) {
            request.send(404, "text/plain", "not found");
            return;
        }
        Map<String, String> form = StandInServer.parseForm(request.bodyText());
        String mobileId = form.get("mobile_id");
        if (mobileId == null || mobileId.isEmpty()) {
            mobileId = UUID.randomUUID().toString().replace("-", "");
        }
        String action = String.valueOf(form.get("action"));
        if (form.get("requestor_id") == null || form.get("requestor_id").isEmpty()) {
            answer(request, 33, "Invalid requestor id", mobileId);
        } else if (action.equals("checkaccess")) {
            boolean article = form.get("article_id") != null && !form.get("article_id").isEmpty();
            answer(request, article ? 20 : 32, article ? "Please log in" : "Missing article id", mobileId);
        } else if (action.equals("login")) {
            answer(request, 30, "Invalid username or password", mobileId);
        } else if (action.equals("logout")) {
            answer(request, 11, "Logged out", mobileId);
        } else {
            answer(request, 34, "Malformed request", mobileId);
        }
    }

    private static void answer(StandInServer.Request request, int code, String text, String mobileId)
            throws IOException {
        request.send(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><code>"
                + code + "</code><responceText>" + text + "</responceText><mobile_id>" + mobileId
                + "</mobile_id></response>");
    }
}
