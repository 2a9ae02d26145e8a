package com.quadevia.paywall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.paywall.quadevia.TaMeteredPaywallPopups;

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
import testsupport.AndroidHost;
import testsupport.AppUser;

/** The TaMetered paywall (content server preference paywall=quadevia) as a new reader meets it from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp", shadows = AndroidHost.WebEngine.class) // shows four stories over the banner
public class TaMeteredAppTest {

    private CapiService capi;

    @Before
    public void setUp() {
        TaMeteredPaywall.instance = null; // a fresh install
        capi = StandInServer.start().service(CapiService.class);
        Map<String, String> preferences = new HashMap<String, String>();
        preferences.put("paywall", "quadevia");
        preferences.put("quadevia_app_id", "journalcourier");
        // no interstitial between the stories: whether one comes before the next tap depends on how fast its ad answers
        preferences.put("interstitial_active", "false");
        capi.addPreferences(preferences);
    }

    @After
    public void tearDown() {
        capi.addPreferences(Collections.<String, String>emptyMap());
    }

    /** Opens the story from the main screen; the meter's popup comes over it. */
    private static TaMeteredPaywallPopups popupOver(AppUser user, String story, String popup) throws Exception {
        user.tap(story);
        TaMeteredPaywallPopups shown = user.top(TaMeteredPaywallPopups.class);
        assertTrue(shown.getIntent().getStringExtra("URL"), shown.getIntent().getStringExtra("URL").contains(popup));
        return shown;
    }

    @Test
    public void theMetersPopupClosesStoriesStayReadableUntilTheAllowanceIsUsedUpThenTheWallStays() throws Exception {
        AppUser user = AppUser.start();
        popupOver(user, "Lakefront bridge reopens after two years of repairs", "productsLeft=2");
        user.tap(R.id.ta_paywall_close_button);
        user.top(DetailsActivity.class);
        user.sees("1 of 14");
        user.back();

        user.tap("School board approves new science wing");
        user.top(DetailsActivity.class);
        user.sees("2 of 14");
        user.await("the meter to count it", () -> TaMeteredPaywall.getInstance().getPaywallSharedPreferences()
                .getString(TaMeteredPaywall.TA_PREF_PROD_LEFT + "journalcourier", "").contains("\"article\":1"));
        user.back();

        // a touch beside the popup's box closes it too
        TaMeteredPaywallPopups last = popupOver(user, "Sports Extra", "productsLeft=0");
        user.await("the popup's page", () -> last.findViewById(R.id.ta_paywall_close_button).isShown());
        user.touch(last.findViewById(R.id.ta_paywall));
        user.top(DetailsActivity.class);
        user.sees("3 of 14");
        user.back();

        TaMeteredPaywallPopups wall = popupOver(user, "County opens three new cooling centers", "popup=paywall");
        user.await("the wall's page", () -> wall.findViewById(R.id.ta_paywall_popup_container).isShown());
        assertFalse(wall.findViewById(R.id.ta_paywall_close_button).isShown());
        user.touch(wall.findViewById(R.id.ta_paywall));
        user.back();
        user.sees("Exit?");
        assertSame(wall, user.top());
        assertFalse(wall.isFinishing());
    }
}
