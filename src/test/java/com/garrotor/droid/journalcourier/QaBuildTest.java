package com.garrotor.droid.journalcourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import standin.TumivutService;
import testsupport.AndroidHost;
import testsupport.AppUser;
import testsupport.QaBuild;

/** The QA build from its start: Tumivut takes the crash reports, the event log is dumped to the device log. */
@RunWith(QaBuild.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class QaBuildTest {

    private AppUser user;

    @After
    public void tearDown() {
        if (user != null) {
            user.leave();
        }
    }

    @Test
    public void aCrashLeavesAReportThatReachesTumivutAndTheEventLogIsDumped() throws Exception {
        TumivutService tumivut = StandInServer.start().service(TumivutService.class);
        assertEquals("com.garrotor.droid.qa.journalcourier", RuntimeEnvironment.getApplication().getPackageName());
        user = AppUser.start();

        // a thread of the app dies of an exception nothing catches
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        worker.join();

        // the QA build echoes its event log to the device log
        boolean dumped = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JournalCourier")) {
            dumped |= item.type == Log.ERROR && item.msg.endsWith(";Error;Other;VerveApplication-exceptionHandler;boom");
        }
        assertTrue(dumped);

        user.await("the crash report", () -> {
            for (TumivutService.Upload upload : tumivut.uploads()) {
                JSONObject event = upload.data.getJSONArray("events").getJSONObject(0);
                if ("crash".equals(event.getString("name")) && "boom".equals(event.getJSONObject("tumivut")
                        .getJSONObject("basic").getJSONObject("exception").getString("message"))) {
                    return true;
                }
            }
            return false;
        });
    }
}
