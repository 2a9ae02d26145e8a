package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrotor.advert.internal.MRAIDBridge;
import com.garrotor.advert.permissions.RequestPermissionActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.FilesService;
import standin.StandInServer;
import testsupport.Await;

/** The MRAID bridge "inova_android_mraid", driven as the ad's JavaScript drives it. */
@RunWith(RobolectricTestRunner.class)
public class MraidBridgeTest {

    private Activity activity;
    private AdView adView;
    private MRAIDJavascriptInterface mraid;
    private final StringBuilder states = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        VerveAdSDK.initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveAdApi api = new VerveAdApi(activity);
        api.setBaseAdUrl(StandInServer.url("/advert/banner?b=journalcourier&p=anap"));
        adView = new AdView(activity, api);
        adView.setMraidListener(new MRAIDListener() {
            @Override
            public void onStateChange(MRAIDState state) {
                states.append(state).append(' ');
            }

            @Override
            public void onClose(MRAIDState state) {
                states.append("closed ");
            }
        });
        activity.setContentView(adView);
        adView.requestAd(new AdRequest());
        Await.until("ad shown", () -> shadowOf(adView.getWebView()).getLastLoadDataWithBaseURL() != null);
        WebView webView = adView.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://template.baseurl/");
        shadowOf(Looper.getMainLooper()).idle();
        mraid = (MRAIDJavascriptInterface) shadowOf(webView).getJavascriptInterface("inova_android_mraid");
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(adView.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void expandOpensTheExpandedAdAndCloseReturnsIt() {
        assertEquals("default", mraid.getState());
        WebView webView = adView.getWebView();
        mraid.expand();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("expanded", mraid.getState());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<AdActivity> expanded = Robolectric.buildActivity(AdActivity.class, started).setup();
        assertSame(((ViewGroup) expanded.get().findViewById(android.R.id.content)).getChildAt(0), webView.getParent());

        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(expanded.get().isFinishing());
        expanded.pause().stop().destroy();
        assertEquals("default", mraid.getState());
        assertSame(adView, webView.getParent());
        assertEquals("DEFAULT EXPANDED DEFAULT closed ", states.toString());
    }

    @Test
    public void resizeNeedsItsPropertiesAndCloseUndoesIt() {
        mraid.resize();
        assertTrue(lastScript().contains("notifyErrorEventListeners('resize properties are not setted','resize')"));
        mraid.setResizeProperties("{\"width\":20,\"height\":20}");
        assertTrue(lastScript().contains("setResizeProperties"));
        assertEquals("default", mraid.getState());

        mraid.setResizeProperties("{\"width\":300,\"height\":200,\"offsetX\":0,\"offsetY\":0,\"customClosePosition\":\"top-left\"}");
        mraid.resize();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("resized", mraid.getState());
        assertTrue(adView.getWebView().getParent() != adView);

        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("default", mraid.getState());
        assertSame(adView, adView.getWebView().getParent());
    }

    @Test
    public void openStartsTheBrowserAndLeavesTheApplication() {
        final boolean[] left = new boolean[1];
        adView.setOnLeaveAppListener(() -> left[0] = true);
        mraid.open("http://localhost:18940/files/report.txt");
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18940/files/report.txt", browser.getDataString());
        assertTrue(left[0]);
    }

    @Test
    public void storePictureAsksForStorageThenDownloadsThePicture() throws Exception {
        String picture = StandInServer.url("/files/photo-red.png");
        FilesService files = StandInServer.start().service(FilesService.class);
        int before = files.hits("photo-red.png");
        // the device's downloads folder
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        mraid.storePicture(picture);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        RequestPermissionActivity permission = Robolectric.buildActivity(RequestPermissionActivity.class, request).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission.onRequestPermissionsResult(123, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());

        Await.until("picture downloaded", () -> new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS + "/photo-red.png").isFile());
        assertEquals(before + 1, files.hits("photo-red.png"));
    }

    @Test
    public void createCalendarEventOpensTheCalendarWithTheEvent() {
        mraid.createCalendarEvent("{\"description\":\"Concert\",\"start\":\"2027-03-24T19:00-08:00\"}");
        assertTrue(lastScript().contains("Calendar is not supported"));

        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataAuthority("com.android.calendar", null);
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar.Insert");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(calendar, filter);

        mraid.createCalendarEvent("{\"description\":\"Concert\",\"start\":\"2027-03-24T19:00-08:00\"}");
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertNotNull(event);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Concert", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1805943600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertFalse(event.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
