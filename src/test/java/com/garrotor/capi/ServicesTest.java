package com.garrotor.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StandInServer;
import testsupport.Await;

public class ServicesTest extends CapiTestCase {

    @Test
    public void theLiveStreamingItemComesWithTheHierarchy() throws Exception {
        hierarchy();
        api.getLiveStreamingItem(recorder, api.getLocale());
        LiveStreamingItem live = recorder.result();
        assertEquals("m3u8", live.getDeliveryMethod());
        assertEquals(StandInServer.url("/files/capi/live.m3u8"), live.getDeliveryValue());
        assertEquals(7, live.getDayParts().size());
        assertTrue(live.isLiveStreamingAvailable());
    }

    @Test
    public void resetForgetsTheRegistrationAndTheStoredContent() throws Exception {
        DisplayBlock root = hierarchy();
        api.getContent(new ContentRequest(block(root, 1001)), recorder);
        api.save(recorder.<ContentResponse>result().getItemAt(0), false);

        api.reset();
        assertFalse(api.isRegistered());
        Await.until("edition forgotten", () -> api.getLocale() == null);
        register();
        DisplayBlock saved = new DisplayBlock();
        saved.setId(DisplayBlock.SAVED_STORIES_ID);
        api.getContent(new ContentRequest(saved), recorder);
        assertEquals(0, recorder.<ContentResponse>result().getItemCount());
    }

    @Test
    public void aLocationIsFoundByCoordinatesAndByPostalCode() throws Exception {
        register();
        api.queryLocation(recorder, 41.49, -81.69);
        QueryLocationResponse near = recorder.result();
        assertEquals("44113", near.getPostal());
        assertEquals("Cleveland", near.getCity());
        assertEquals("OH", near.getStateAbbreviation());
        assertEquals("journalcourier", near.getLocaleKey());

        api.queryLocation(recorder, "44301");
        QueryLocationResponse akron = recorder.result();
        assertEquals("Akron", akron.getCity());
        assertEquals("valley", akron.getLocaleKey());

        api.queryLocation(recorder, "99999");
        recorder.error();
    }

    @Test
    public void changedUserPreferencesReachTheServerAndStay() throws Exception {
        register();
        UserPreferences preferences = api.getUserPreferences();
        assertEquals(60, preferences.getInt("breaking_news_autorefresh_secs", 0));
        preferences.setValue("category_layout", "summaries");
        api.setPrefrences(preferences);
        Await.until("preferences stored", () -> api.getUserPreferences() != preferences);
        assertEquals("summaries", api.getUserPreferences().getValue("category_layout", null));

        // a new start takes the registration and its preferences from the device
        VerveImpl restarted = new VerveImpl(app, "journalcourier-test", "1.0");
        try {
            restarted.registerWithVerve(recorder);
            recorder.result();
            assertEquals("summaries", restarted.getUserPreferences().getValue("category_layout", null));
            assertTrue(restarted.getUserPreferences().getBoolean("enable_feature_layout", false));
        } finally {
            restarted.close();
        }
    }
}
