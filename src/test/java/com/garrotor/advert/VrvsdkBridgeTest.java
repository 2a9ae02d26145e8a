package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;
import testsupport.Await;

/** The VRVSDK bridge "inova_android_vrvsdk", driven as the ad's JavaScript drives it. */
@RunWith(RobolectricTestRunner.class)
public class VrvsdkBridgeTest {

    private Activity activity;
    private AdView adView;
    private VRVSDKJavascriptInterface vrvsdk;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        VerveAdSDK.initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(StandInServer.url("/advert/banner?b=journalcourier&p=anap"));
        adView = new AdView(activity, api);
        activity.setContentView(adView);
        adView.requestAd(new AdRequest());
        Await.until("ad shown", () -> shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL() != null);
        WebView webView = adView.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://template.baseurl/");
        vrvsdk = (VRVSDKJavascriptInterface) shadowOf(webView).getJavascriptInterface("inova_android_vrvsdk");
    }

    private String callbackResult() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(adView.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void canOpenAnswersWhetherAnAppHandlesTheUrl() {
        vrvsdk.canOpen("geo:40.71,-74.00", "onCanOpen");
        assertTrue(callbackResult(), callbackResult().contains("\\\"result\\\":false"));

        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Show");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        vrvsdk.canOpen("geo:40.71,-74.00", "onCanOpen");
        assertTrue(callbackResult().contains("\\\"result\\\":true"));
        assertTrue(callbackResult().contains("onCanOpen"));
    }

    @Test
    public void shareSendsTheTextThroughTheService() {
        vrvsdk.share("text", "Read this", "http://localhost:18940/files/report.txt", "", "onShared");
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, share.getAction());
        assertTrue(share.getStringExtra("sms_body").startsWith("Read this"));
        assertTrue(callbackResult().contains("\\\"success\\\":true"));

        vrvsdk.share("", "", "", "", "onShared");
        assertTrue(callbackResult().contains("No data to share."));
    }

    @Test
    public void localNotificationIsScheduledAndShown() {
        vrvsdk.scheduleLocalNotification("Game at 7", "Wed, 24 Mar 2027 19:00:00 GMT", "onScheduled");
        assertTrue(callbackResult().contains("\\\"success\\\":true"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(1805914800000L, alarm.getTriggerAtMs());
        assertTrue(activity.getSharedPreferences("verveapi", Context.MODE_PRIVATE).getString("ad_notifications", "")
                .contains("Game at 7"));

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new LocalNotificationReceiver().onReceive(activity, fired);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Game at 7", shadowOf(shown).getContentText());

        vrvsdk.scheduleLocalNotification("Game at 7", "tomorrow", "onScheduled");
        assertTrue(callbackResult().contains("Notification date missing or invalid."));
    }
}
