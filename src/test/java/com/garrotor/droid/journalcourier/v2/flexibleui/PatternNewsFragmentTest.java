package com.garrotor.droid.journalcourier.v2.flexibleui;

import static org.junit.Assert.assertSame;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CapiService;
import standin.StandInServer;
import testsupport.AndroidHost;
import testsupport.AppUser;

/** The sections in the pattern (CSS) layout, the content server's category_layout "css", from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class PatternNewsFragmentTest {

    private CapiService capi;
    private AppUser user;

    @Before
    public void setUp() {
        capi = StandInServer.start().service(CapiService.class);
        capi.addPreferences(Collections.singletonMap("category_layout", "css"));
    }

    @After
    public void tearDown() {
        if (user != null) {
            user.leave();
        }
        capi.addPreferences(Collections.<String, String>emptyMap());
    }

    @Test
    public void resumingKeepsTheSectionsOwnPatternHandler() throws Exception {
        user = AppUser.start();
        user.sees("Lakefront bridge reopens after two years of repairs");
        assertSame(PatternNewsFragment.class, user.top(NavigationActivity.class).getContentFragment().getClass());
        PatternViewsHandler<ContentItem> own = VerveApplication.getInstance().getFlexibleUiHandler()
                .getCurrentPatternViewsHandler();

        user.controller().pause().resume();
        user.step();
        assertSame(own, VerveApplication.getInstance().getFlexibleUiHandler().getCurrentPatternViewsHandler());
    }
}
