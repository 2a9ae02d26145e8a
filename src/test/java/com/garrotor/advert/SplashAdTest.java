package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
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
public class SplashAdTest {

    private Activity host;
    private VerveAdApi api;

    @Before
    public void setUp() {
        StandInServer.start();
        VerveAdSDK.initialize(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        api = new VerveAdApi(host);
        api.setBaseAdUrl(StandInServer.url("/advert/banner?b=journalcourier&p=anap"));
    }

    /** As the app's InvokeHelper.requestSplashAd: the private requestAd found up the class chain. */
    private static void requestSplashAd(Object splashAd) throws Exception {
        Class<?> c = splashAd instanceof SplashAdView ? splashAd.getClass().getSuperclass() : splashAd.getClass();
        Method method = null;
        for (; method == null; c = c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod("requestAd", AdRequest.class, boolean.class, boolean.class);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        method.setAccessible(true);
        method.invoke(splashAd, new AdRequest(), false, false);
    }

    private static void finishPage(AdView adView) {
        WebView webView = adView.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://template.baseurl/");
    }

    @Test
    public void splashAdViewIsReadyWhenItsAdLoaded() throws Exception {
        final List<String> heard = new ArrayList<String>();
        SplashAdView splash = new SplashAdView(host, api);
        splash.setSplashAdSize(FullscreenAdSize.TABLET);
        splash.setSplashAdListener(new SplashAdListener() {
            @Override
            public void onAdReady() {
                heard.add("ready");
            }

            @Override
            public void onAdFailed() {
                heard.add("failed");
            }
        });
        requestSplashAd(splash);
        Await.until("ad shown", () -> shadowOf(splash.getWebView()).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(splash.getWebView()).getLastLoadDataWithBaseURL().data.contains("splash ad 768x1024"));
        assertFalse(splash.isAdReady());

        finishPage(splash);
        assertEquals("[ready]", heard.toString());
        assertTrue(splash.isAdReady());
    }

    @Test
    public void splashAdShowsFullscreenAndHandsBackAfterItsDuration() throws Exception {
        SplashAd splashAd = new SplashAd(host, api);
        splashAd.setTimeout(5000);
        splashAd.setDuration(4000);
        requestSplashAd(splashAd);
        Await.until("ad shown", () -> shadowOf(adViewOf(splashAd).getWebView()).getLastLoadDataWithBaseURL() != null);
        finishPage(adViewOf(splashAd));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FullscreenAdActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host).getBoolean("SplashAdActivity.PausedForSplashAd", false));
        ActivityController<FullscreenAdActivity> controller = Robolectric.buildActivity(FullscreenAdActivity.class, started).setup();
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void splashAdNotReadyWithinTheTimeoutIsNotShown() throws Exception {
        SplashAd splashAd = new SplashAd(host, api);
        splashAd.setTimeout(0);
        requestSplashAd(splashAd);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        finishPage(adViewOf(splashAd));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    private static SplashAdView adViewOf(SplashAd splashAd) throws Exception {
        java.lang.reflect.Field field = SplashAd.class.getDeclaredField("adView");
        field.setAccessible(true);
        return (SplashAdView) field.get(splashAd);
    }
}
