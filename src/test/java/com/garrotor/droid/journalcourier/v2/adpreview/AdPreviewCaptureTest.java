package com.garrotor.droid.journalcourier.v2.adpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidHost;
import testsupport.AppUser;

/** Admin mode with the ad preview on: the floating capture button, the screenshots screen, the screenshot opened and the selected ones sent by e-mail. */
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

    @Test
    public void eMailSendsOnlyTheSelectedScreenshots() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "AdPreviewScreenShots");
        assertTrue(folder.mkdirs());
        for (String name : new String[] {"20250603_100000.jpg", "20250603_100500.jpg"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        SettingsManager settings = SettingsManager.getInstance();
        settings.setAdPreviewActivated(true);
        settings.setAdPreviewEnabled(true);
        user = AppUser.start();
        NavigationActivity main = user.top(NavigationActivity.class);
        user.tap(main.findViewById(R.id.button_settings));
        user.top(SettingsActivity.class);
        user.tap(main.getString(R.string.ad_preview_screenshots));
        AdPreviewScreenShotsActivity screenshots = user.top(AdPreviewScreenShotsActivity.class);

        ListView list = (ListView) screenshots.findViewById(R.id.parametersList);
        user.await("both screenshots listed", () -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.parameterLabel)).getText().toString().equals("20250603_100500.jpg")) {
                // the row's check box, not the row (which opens the screenshot)
                View box = row.findViewById(R.id.message_checkbox);
                assertTrue(box.isShown());
                box.performClick();
            }
        }
        user.tap(R.id.menuImage);
        user.tap(main.getString(R.string.ad_preview_email));

        File[] zips = new File(folder, "zipFiles").listFiles();
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            assertEquals(1, entries.size());
            assertEquals("20250603_100500.jpg", entries.get(0).getName());
        }
    }
}
