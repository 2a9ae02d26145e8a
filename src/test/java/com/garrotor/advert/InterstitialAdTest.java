package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private final List<String> heard = new ArrayList<String>();
    private Activity host;

    @Before
    public void setUp() {
        StandInServer.start();
        VerveAdSDK.initialize(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void interstitialIsRequestedDisplayedAndClosed() throws Exception {
        VerveAdApi api = new VerveAdApi(host);
        api.setBaseAdUrl(StandInServer.url("/advert/banner?b=journalcourier&p=anap"));
        InterstitialAd interstitial = new InterstitialAd(host, api, FullscreenAdSize.PHONE);
        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onAdReady() {
                heard.add("ready");
            }

            @Override
            public void onAdClosed() {
                heard.add("closed");
            }

            @Override
            public void onAdFailed(AdError adError) {
                heard.add("failed");
            }

            @Override
            public void onNoAdReturned() {
                heard.add("no ad");
            }
        });
        interstitial.requestAd(new AdRequest());
        InterstitialAdView adView = InterstitialAd.lastAdView.get();
        Await.until("ad shown in its web view", () -> shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL().data.contains("Stand-in inter ad 320x480"));
        assertFalse(interstitial.isAdReady());

        WebView webView = adView.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://template.baseurl/");
        assertEquals("ready", heard.get(0));
        assertTrue(interstitial.isAdReady());

        interstitial.display();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FullscreenAdActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<FullscreenAdActivity> controller = Robolectric.buildActivity(FullscreenAdActivity.class, started).setup();
        View content = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(content, adView.getParent());

        controller.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        Await.until("closed", () -> heard.contains("closed"));
        assertTrue(controller.get().isFinishing());
    }
}
