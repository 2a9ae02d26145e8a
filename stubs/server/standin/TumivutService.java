/*
 * Stand-in for the Tumivut report service (crash reports, event logs, feedback issues): keeps each multipart
 * upload, makes an issue of each feedback event and a comment of each feedback comment, and lists a device's
 * issues.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TumivutService implements StandInServer.Service {

    private static final int FEEDBACK = 7;
    private static final int FEEDBACK_COMMENT = 8;

    /** One upload as the service received it. */
    public static final class Upload {
        public final String key;
        public final JSONObject data;
        public final Map<String, byte[]> parts;

        Upload(String key, JSONObject data, Map<String, byte[]> parts) {
            this.key = key;
            this.data = data;
            this.parts = parts;
        }
    }

    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    private final List<JSONObject> issues = new ArrayList<JSONObject>();
    private int nextIssueId = 1;

    @Override
    public String path() {
        return "/tumivut/";
    }

    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<Upload>(uploads);
        }
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        String key = request.query.get("key");
        if (key == null || key.isEmpty()) {
            request.send(403, "application/json", "{\"error\":\"missing key\"}");
        } else if (request.path.equals("api/log/multipart") && request.method().equals("POST")) {
            upload(request, key);
        } else if (request.path.equals("feedback/issues") && request.method().equals("GET")) {
            request.send(200, "application/json", issuesOf(key, request.query.get("deviceId")).toString());
        } else {
            request.send(404, "text/plain", "not found");
        }
    }

    private void upload(StandInServer.Request request, String key) throws IOException {
        Map<String, byte[]> parts = StandInServer.parseMultipart(request.header("Content-Type"), request.body());
        byte[] data = parts.get("data");
        if (data == null) {
            request.send(400, "application/json", "{\"error\":\"no data part\"}");
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            uploads.add(new Upload(key, json, parts));
            JSONArray events = json.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONObject feedback = event.optJSONObject("feedback");
                if (feedback != null) {
                    feedback(key, json.optString("deviceId"), event.optInt("type"), feedback);
                }
            }
            request.send(200, "application/json", "{}");
        } catch (JSONException e) {
            request.send(400, "application/json", "{\"error\":\"invalid JSON\"}");
        }
    }

    private synchronized void feedback(String key, String deviceId, int type, JSONObject feedback)
            throws JSONException {
        if (type == FEEDBACK) {
            JSONObject issue = new JSONObject();
            issue.put("issueId", String.valueOf(nextIssueId++));
            issue.put("title", feedback.optString("title"));
            issue.put("summary", feedback.optString("summary"));
            issue.put("username", feedback.optString("username"));
            issue.put("language", feedback.optString("language"));
            issue.put("typeValue", FEEDBACK);
            issue.put("created", now());
            issue.put("comments", new JSONArray());
            issue.put("key", key);
            issue.put("deviceId", deviceId);
            issues.add(issue);
        } else if (type == FEEDBACK_COMMENT) {
            for (JSONObject issue : issues) {
                if (issue.getString("issueId").equals(feedback.optString("issueId"))) {
                    JSONObject comment = new JSONObject();
                    comment.put("issueId", issue.getString("issueId"));
                    comment.put("summary", feedback.optString("summary"));
                    comment.put("username", feedback.optString("username"));
                    comment.put("typeValue", FEEDBACK_COMMENT);
                    comment.put("created", now());
                    issue.getJSONArray("comments").put(comment);
                }
            }
        }
    }

    private synchronized JSONArray issuesOf(String key, String deviceId) {
        JSONArray list = new JSONArray();
        for (JSONObject issue : issues) {
            if (issue.optString("key").equals(key) && issue.optString("deviceId").equals(deviceId)) {
                list.put(issue);
            }
        }
        return list;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
