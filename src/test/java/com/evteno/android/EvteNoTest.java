package com.evteno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evteno.android.util.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class EvteNoTest {

    private Application app;
    private EvteNo evteNo;
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** A delegate as an app writes one: its key and zone, every callback noted. */
    private final class Delegate extends EvteNoDelegate {
        private final String apiKey;

        Delegate(String apiKey) {
            this.apiKey = apiKey;
        }

        @Override
        public String getAPIKey() {
            return apiKey;
        }

        @Override
        public String getZoneID() {
            return "zone-news";
        }

        @Override
        public boolean tickPreCheck(String zoneID) {
            return true;
        }

        @Override
        public void tickSucceeded(String zoneID, String tickResponse) {
            events.add("succeeded");
        }

        @Override
        public void tickFailed(String zoneID, String tickResponse) {
            events.add("failed");
        }

        @Override
        public void tickError(String zoneID, String tickResponse, EvteNoException exception) {
            events.add("error");
        }

        @Override
        public boolean shouldPresentLightbox() {
            return true;
        }

        @Override
        public void willPresentLightbox() {
            events.add("lightbox");
        }

        @Override
        public void didPresentLightbox() {
        }
    }

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Settings.wipe(); // a fresh install: no meter, no cached walls
        evteNo = EvteNo.getInstance();
    }

    private String tick(String story, int answers) throws Exception {
        evteNo.tick(story);
        Await.until(answers + " answers", () -> events.size() >= answers);
        return events.toString();
    }

    @Test
    public void meterCountsTicksAndBlocksAtTheStopWall() throws Exception {
        evteNo.initialize(app, new Delegate("journalcourier-android"));

        tick("story-1", 1);
        tick("story-2", 2);
        assertEquals("[succeeded, succeeded, succeeded, lightbox]", tick("story-3", 4));
        Intent soft = shadowOf(app).getNextStartedActivity();
        assertEquals("com.evteno.android.activities.Cover", soft.getComponent().getClassName());
        assertEquals(0, soft.getIntExtra(EvteNo.EXTRA_ACCESS_STATUS, -1));

        tick("story-4", 5);
        assertEquals("[succeeded, succeeded, succeeded, lightbox, succeeded, failed, lightbox]", tick("story-5", 7));
        Intent stop = shadowOf(app).getNextStartedActivity();
        assertEquals(EvteNo.ACCESS_STATUS_THRESHOLD, stop.getIntExtra(EvteNo.EXTRA_ACCESS_STATUS, -1));
        assertEquals("story-5", stop.getStringExtra(EvteNo.EXTRA_CONTENT_ID));
        assertEquals(5, evteNo.getTickCountFor("zone-news"));
        assertEquals("stop-5", evteNo.getActiveBorderID());
    }

    @Test
    public void unknownKeyIsAnErrorAndSignInIsRefused() throws Exception {
        evteNo.initialize(app, new Delegate("not-a-key"));

        assertEquals("[error]", tick("story-1", 1));
        assertEquals(0, evteNo.getTickCountFor("zone-news"));

        try {
            evteNo.signIn("reader@example.com", "wrong");
            fail();
        } catch (EvteNoException e) {
            assertFalse(evteNo.loggedIn());
            assertNull(evteNo.getActiveUserEmail());
            assertNull(evteNo.getCurrentUser());
        }
    }
}
