package si.garratia.tumivut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.garratia.tumivut.beans.Feedback;
import si.garratia.tumivut.beans.Issues;
import standin.StandInServer;
import standin.TumivutService;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class TumivutTest {

    private Application app;
    private TumivutService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = StandInServer.start().service(TumivutService.class);
        // the platform's own handler would end the process after the report is written
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("service.url", StandInServer.url("/tumivut/"));
        options.put("crash.reporting.enabled", true);
        Tumivut.init(app, "test-key", options);
    }

    private File reportDirectory() {
        return new File(app.getCacheDir(), "tumivut");
    }

    private List<JSONObject> uploadedEvents(String name) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (TumivutService.Upload upload : service.uploads()) {
            for (int i = 0; i < upload.data.getJSONArray("events").length(); i++) {
                JSONObject event = upload.data.getJSONArray("events").getJSONObject(i);
                if (name.equals(event.optString("name"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    @Test
    public void uncaughtExceptionLeavesACrashReportThatReachesTheService() throws Exception {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Await.until("crash report uploaded", () -> !uploadedEvents("crash").isEmpty());
        JSONObject exception = uploadedEvents("crash").get(0).getJSONObject("tumivut")
                .getJSONObject("basic").getJSONObject("exception");
        assertEquals("boom", exception.getString("message"));
        assertEquals(IllegalStateException.class.getName(), exception.getString("type"));
        Await.until("crash files removed", () -> {
            String[] left = reportDirectory().list((dir, name) -> name.startsWith("crash_"));
            return left == null || left.length == 0;
        });
    }

    @Test
    public void loggerEventsAreUploadedWhenTheLogRollsOver() throws Exception {
        TumivutLogger logger = new TumivutLogger("Reader");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            line.append("story opened ");
        }
        for (int i = 0; i < 60; i++) {
            logger.logInfo(i + " " + line);
        }

        Await.until("rolled log uploaded", () -> !uploadedEvents("Log").isEmpty());
        JSONObject log = uploadedEvents("Log").get(0).getJSONObject("log");
        assertEquals("Reader", log.getString("name"));
        assertTrue(log.getString("message").startsWith("0 story opened"));
        Await.until("uploaded log removed", () -> reportDirectory().list((d, n) -> n.endsWith(".log")).length == 1);
    }

    @Test
    public void createdIssueIsListed() throws Exception {
        final Object[] created = new Object[1];
        final Object[] listed = new Object[1];
        TumivutFeedback feedback = new TumivutFeedback("reader@example.com");
        feedback.createIssue("Gallery", "Swiping the gallery skips a photo", (ok, payload) -> created[0] = ok);
        Await.until("issue created", () -> created[0] != null);
        assertEquals(Boolean.TRUE, created[0]);

        feedback.getIssues((ok, payload) -> listed[0] = payload);
        Await.until("issues listed", () -> listed[0] != null);
        List<?> issues = ((Issues) listed[0]).getIssues();
        Feedback issue = (Feedback) issues.get(issues.size() - 1);
        assertEquals("Gallery", issue.getTitle());
        assertEquals("Swiping the gallery skips a photo", issue.getSummary());
        assertEquals("reader@example.com", issue.getUsername());
    }

    @Test
    public void initWithoutApiKeyIsRefused() {
        try {
            Tumivut.init(app, "");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Application key can not be null or empty", e.getMessage());
        }
    }
}
