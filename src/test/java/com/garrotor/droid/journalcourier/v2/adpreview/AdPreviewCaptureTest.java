package com.garrotor.droid.journalcourier.v2.adpreview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidHost;
import testsupport.AppUser;

/** Admin mode with the ad preview on: the floating capture button, the screenshots screen and the screenshot opened. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class AdPreviewCaptureTest {

    private AppUser user;

    @After
    public void tearDown() {
        if (user != null) {
            user.leave();
        }
    }

    @Test
    public void theCaptureButtonSavesAScreenshotThatTheScreenshotsScreenListsAndOpens() throws Exception {
        // the admin opened an ad preview link and had the capture button shown
        SettingsManager settings = SettingsManager.getInstance();
        settings.setAdPreviewActivated(true);
        settings.setAdPreviewEnabled(true);
        settings.setShowAdPreviewScreenshotButton(true);
        user = AppUser.start();
        NavigationActivity main = user.top(NavigationActivity.class);

        View capture = main.findViewById(R.id.screenshotButton);
        capture.performClick();
        // the button hides while the screen is captured and saved
        user.await("the capture saved", capture::isShown);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "AdPreviewScreenShots")
                .listFiles(new AdPreviewScreenShotsAdapter.JpgFileFilter());
        assertEquals(1, saved.length);

        user.tap(main.findViewById(R.id.button_settings));
        user.top(SettingsActivity.class);
        user.tap(main.getString(R.string.ad_preview_screenshots));
        user.top(AdPreviewScreenShotsActivity.class);
        user.tap(saved[0].getName());
        AdPreviewScreenShotsPagerActivity opened = user.top(AdPreviewScreenShotsPagerActivity.class);

        ViewPager pager = (ViewPager) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
        ImageView page = (ImageView) pager.getChildAt(0);
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // the screen as captured, decoded from its file
        assertEquals(main.getWindow().getDecorView().getWidth(), shown.getWidth());
    }
}
