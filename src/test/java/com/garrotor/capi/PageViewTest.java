package com.garrotor.capi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testsupport.Await;

public class PageViewTest extends CapiTestCase {

    @Test
    public void pageViewsAreKeptInTheSessionAndUploaded() throws Exception {
        DisplayBlock sports = block(hierarchy(), 1003);
        api.getContent(new ContentRequest(sports), recorder);
        ContentItem story = recorder.<ContentResponse>result().getItemAt(2);

        api.reportContentListing(sports);
        api.reportContentView(sports, story);
        api.flushPageviews();

        Await.until("page views uploaded", () -> service.pageViews().toString().contains("jc-1003-03,1003,"));
        assertTrue(service.pageViews().toString().contains(",1003,13,"));
    }

    @Test
    public void pageViewsOfAFailedUploadGoWithTheNextRegistration() throws Exception {
        DisplayBlock photos = block(hierarchy(), 1010);
        api.reportContentListing(photos);
        service.forgetRegistrations();
        api.flushPageviews();
        api.getLocales(recorder);
        recorder.result();
        assertFalse(service.pageViews().toString().contains(",1010,20,"));

        api.registerWithVerve(recorder);
        recorder.result();
        Await.until("page views uploaded", () -> service.pageViews().toString().contains(",1010,20,"));
    }
}
