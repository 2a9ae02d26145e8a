package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrotor.advert.FullscreenAdActivity;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.DetailsWebView;
import com.garrotor.droid.journalcourier.v2.detailshandling.JSWebInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AdvertService;
import standin.StandInServer;
import testsupport.AndroidHost;
import testsupport.AppUser;
import testsupport.Await;

/** The ads of the app from its start: the mediated bottom banner, the splash ad and the interstitial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class AdsFromStartTest {

    private AdvertService ads;
    private AppUser user;

    @Before
    public void setUp() {
        ads = StandInServer.start().service(AdvertService.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        if (user != null) {
            user.leave();
        }
        ads.fill(true);
        System.clearProperty("gms.ads.unfilled");
    }

    /** The page of the web view in the view, or "". */
    static String page(View view) {
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
        }
        StringBuilder pages = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pages.append(page(((ViewGroup) view).getChildAt(i)));
        }
        return pages.toString();
    }

    /** The ad unit of the Google ad the banner shows, or "". */
    private static String googleAdUnit(ViewGroup banner) {
        View shown = banner.getChildCount() > 0 ? banner.getChildAt(0) : null;
        return shown instanceof com.google.android.gms.ads.AdView
                ? ((com.google.android.gms.ads.AdView) shown).getAdUnitId() : "";
    }

    @Test
    public void theBottomBannerShowsTheSectionsAdAndOnAVerveNoFillTheChainGoesOnToDfpThenAdx() throws Exception {
        user = AppUser.start();
        ViewGroup banner = (ViewGroup) user.top().findViewById(R.id.adview_bottom);
        user.await("Verve's banner", () -> page(banner).contains("Stand-in banner ad 320x50, category 2"));

        ads.fill(false);
        user.controller().pause().resume();
        user.await("DFP's banner", () -> googleAdUnit(banner).equals("/1234567/journalcourier_top_stories"));

        System.setProperty("gms.ads.unfilled", googleAdUnit(banner));
        user.controller().pause().resume();
        user.await("AdX's banner", () -> googleAdUnit(banner).equals("ca-mb-app-pub-0000000000000000"));
    }

    @Test
    public void theSplashAdShowsAtStartThenHandsOnToTheMainScreen() throws Exception {
        user = AppUser.launch();
        SplashActivity splash = user.top(SplashActivity.class);
        user.await("the splash ad",
                () -> page(splash.findViewById(R.id.splash_ad_view)).contains("Stand-in splash ad 320x480, category 1"));
        assertSame(splash, user.top());

        user.top(NavigationActivity.class);
    }

    /** The story's web views that have the in-story ad's bridge. */
    private static List<DetailsWebView> storiesWithInlineAds(View view, List<DetailsWebView> found) {
        if (view instanceof DetailsWebView && shadowOf((WebView) view).getJavascriptInterface("MiddleAdAndroidBridge") != null) {
            found.add((DetailsWebView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            storiesWithInlineAds(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void aStoryOfTheFlaggedSectionShowsItsInStoryAd() throws Exception {
        user = AppUser.start();
        user.tap(R.id.hamburger_button_menu);
        user.tap("Sports");
        user.tap("Guardians win in extra innings");
        DetailsActivity story = user.top(DetailsActivity.class);

        user.await("the story's page", () -> !storiesWithInlineAds(story.getWindow().getDecorView(),
                new ArrayList<DetailsWebView>()).isEmpty());
        DetailsWebView page = storiesWithInlineAds(story.getWindow().getDecorView(), new ArrayList<DetailsWebView>()).get(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<div id=\"inline_fragment\""));
        // the page's script tells where the fragment is, as it does once the page has loaded
        ((JSWebInterface) shadowOf(page).getJavascriptInterface("MiddleAdAndroidBridge"))
                .onImageSizeKnown("{\"top\":150,\"bottom\":150,\"left\":30,\"right\":330}");
        user.await("the in-story ad", () -> page(page.getMiddleMraidAd()).contains("Stand-in banner ad 300x250, category 3"));
    }

    @Test
    public void theInterstitialShowsAfterTheConfiguredNumberOfStoryChanges() throws Exception {
        user = AppUser.start();
        user.tap("Lakefront bridge reopens after two years of repairs");
        // the story opened is the first change; the preferences let 5 pass
        DetailsActivity story = user.top(DetailsActivity.class);
        ViewPager pager = (ViewPager) story.findViewById(R.id.details_gallery_pager);
        for (int change = 2; change <= 5; change++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("an interstitial at change " + change, shadowOf(story).peekNextStartedActivity());
        }
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        // the app lets go of the ad it displays: its activity, started, still finds it after a garbage collection
        Await.until("the interstitial displayed", Duration.ofMillis(100),
                () -> shadowOf(story).peekNextStartedActivity() != null);
        System.gc();
        FullscreenAdActivity interstitial = user.top(FullscreenAdActivity.class);
        assertTrue(page(interstitial.getWindow().getDecorView()).contains("Stand-in inter ad 320x480, category 2"));
    }
}
