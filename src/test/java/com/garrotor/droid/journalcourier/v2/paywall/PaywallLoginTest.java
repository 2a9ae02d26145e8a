package com.garrotor.droid.journalcourier.v2.paywall;

import static org.junit.Assert.assertTrue;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CapiService;
import standin.StandInServer;
import standin.TownNewsService;
import testsupport.AndroidHost;
import testsupport.AppUser;

/**
 * The paywalls that ask a reader to sign in, chosen by the content server's paywall preference, from the app's
 * start: a story shows their login dialog, and a wrong login reaches the paywall's service and is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class PaywallLoginTest {

    private static final String STORY = "Lakefront bridge reopens after two years of repairs";

    private CapiService capi;

    @Before
    public void setUp() {
        capi = StandInServer.start().service(CapiService.class);
    }

    @After
    public void tearDown() {
        capi.addPreferences(Collections.<String, String>emptyMap());
    }

    private void paywall(String... settings) {
        Map<String, String> preferences = new HashMap<String, String>();
        for (int i = 0; i < settings.length; i += 2) {
            preferences.put(settings[i], settings[i + 1]);
        }
        capi.addPreferences(preferences);
    }

    @Test
    public void gristmillRefusesAWrongLoginInItsDialog() throws Exception {
        paywall("paywall", "gristmill", "gristmill_paywall_host", StandInServer.url("/lcni"),
                "gristmill_paywall_app_id", "journalcourier");
        AppUser user = AppUser.start();
        user.tap(STORY);
        user.top(DetailsActivity.class);
        user.sees("Your subscription does not include this story");
        user.type("reader@example.com", "wrong");
        user.tap(R.id.login_button);
        user.sees("Invalid username or password", "reader@example.com");
    }

    @Test
    public void stLouisSendsAWrongLoginToItsBloxSiteWhichRefusesIt() throws Exception {
        paywall("paywall", "stl", "stl_paywall_solrora_url", StandInServer.url("/paymeter/authorize"),
                "stl_paywall_solrora_company", "journalcourier", "stl_paywall_solrora_property", "app",
                "stl_paywall_blox_url", "localhost:" + StandInServer.HTTPS_PORT, "stl_paywall_blox_key", "key",
                "stl_paywall_blox_secret", "secret");
        AppUser user = AppUser.start();
        user.tap(STORY);
        user.top(DetailsActivity.class);
        user.sees("Sign in", "Cancel");
        user.type("stl-reader@example.com", "wrong");
        user.tap(android.R.id.button1);
        user.top(NavigationActivity.class);
        assertTrue("the Blox site refused the login", StandInServer.start().service(TownNewsService.class)
                .refusedUsers().contains("stl-reader@example.com"));
    }
}
