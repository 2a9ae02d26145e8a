package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdvertService;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private Activity activity;
    private AdvertService service;
    private final Object[] heard = new Object[1];

    private final AdListener listener = new AdListener() {
        @Override
        public void onAdLoaded(AdResponse ad) {
            heard[0] = ad;
        }

        @Override
        public void onAdPageFinished() {
            heard[0] = "page finished";
        }

        @Override
        public void onNoAdReturned(AdResponse response) {
            heard[0] = "no ad";
        }

        @Override
        public void onAdError(AdError error) {
            heard[0] = error;
        }
    };

    @Before
    public void setUp() {
        service = StandInServer.start().service(AdvertService.class);
        VerveAdSDK.initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AdView bannerWithBaseUrl(String baseUrl) {
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(baseUrl);
        AdView adView = new AdView(activity, api);
        adView.setAdListener(listener);
        activity.setContentView(adView);
        return adView;
    }

    @Test
    public void bannerRequestsAnAdAndShowsItsHtml() throws Exception {
        AdView adView = bannerWithBaseUrl(StandInServer.url("/advert/banner?b=journalcourier&p=anap"));
        AdRequest request = new AdRequest();
        request.setCategory(Category.SPORTS);
        adView.requestAd(request);

        Await.until("ad loaded", () -> heard[0] instanceof AdResponse);
        Map<String, String> sent = service.adRequests().get(service.adRequests().size() - 1);
        assertEquals("banner", sent.get("t"));
        assertEquals("320x50", sent.get("s"));
        assertEquals("3", sent.get("c"));
        WebView webView = adView.getWebView();
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Stand-in banner ad 320x50, category 3"));
        assertTrue(html.contains("inova_android_mraid"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://template.baseurl/");
        assertEquals("page finished", heard[0]);

        // a JavaScript error of the ad goes to the error tracker
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new android.webkit.ConsoleMessage(
                "Uncaught TypeError: x is undefined", "http://template.baseurl/", 12, android.webkit.ConsoleMessage.MessageLevel.ERROR));
        Await.until("JS error reported", () -> service.hits().toString().contains("t?e=TypeError&o=x%20is%20undefined"));
    }

    @Test
    public void customParametersMayNotTakeTheSdkKeysAndLimitedTrackingSendsNoLocation() throws Exception {
        AdView adView = bannerWithBaseUrl(StandInServer.url("/advert/banner?b=journalcourier&p=anap"));
        AdRequest request = new AdRequest();
        assertFalse(request.addCustomParameter("c", "99"));
        assertTrue(request.addCustomParameter("section", "sports"));
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(46.05);
        here.setLongitude(14.5);
        request.setLocation(here);
        // the device limits ad tracking
        activity.getSharedPreferences("gms_advertising_id", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("limit_ad_tracking", true).commit();
        adView.requestAd(request);

        Await.until("answer", () -> heard[0] != null);
        Map<String, String> sent = service.adRequests().get(service.adRequests().size() - 1);
        assertEquals("sports", sent.get("section"));
        assertFalse(sent.containsKey("c"));
        assertFalse(sent.containsKey("ll"));
        assertEquals("1", sent.get("lat"));
        assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), sent.get("ui"));
    }

    @Test
    public void noFillIsReportedAsNoAd() throws Exception {
        AdView adView = bannerWithBaseUrl(StandInServer.url("/advert/banner?b=journalcourier&p=anap"));
        service.fill(false);
        try {
            adView.requestAd(new AdRequest());
            Await.until("answer", () -> heard[0] != null);
        } finally {
            service.fill(true);
        }
        assertEquals("no ad", heard[0]);
        assertNotNull(adView.getWebView());
    }
}
