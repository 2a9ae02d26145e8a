package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MixedMediaActivityTest {

    /** From the app's start: a photo gallery pages through its photos with their captions; a photo saved from it is
     *  listed under Saved photos until it is removed there. */
    @Test
    public void aGalleryPagesThroughItsPhotosAndAPhotoIsSavedAndRemoved() throws Exception {
        AppRun run = AppRun.start();
        run.click(run.view(R.id.hamburger_button_menu));
        run.click("Photo Galleries");
        run.click(run.view(R.id.thumbImage));
        run.until("the gallery's first photo", () -> run.texts().contains("1 of 4"));
        assertTrue(run.texts().contains("Crowds cross the Lakefront bridge on its first day open."));
        String photo = run.page("/files/capi/photo1.jpg");
        assertTrue(photo, photo.contains("href=\"http://playvideo\" style=\"display: none;\""));

        ViewPager pager = run.view(R.id.gallery_pager);
        pager.setCurrentItem(1);
        run.until("the second photo", () -> run.texts().contains("2 of 4"));
        View page = pager.findViewWithTag("image_1");
        assertEquals("Cleanup after Saturday's storms.", ((TextView) page.findViewById(R.id.txtcaption)).getText());
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("/files/capi/photo5.jpg"));

        run.click("Save");
        run.until("the photo saved", () -> run.texts().contains("Remove"));
        run.click(run.view(R.id.button_back));
        run.click(run.view(R.id.hamburger_button_menu));
        run.click("Saved photos");
        run.click(run.view(R.id.imgIcon));
        run.until("the saved photo", () -> run.texts().contains("1 of 1"));
        assertTrue(run.texts().contains("Cleanup after Saturday's storms."));
        run.click("Remove");
        run.until("no saved photo", () -> run.texts().contains(run.top().getString(R.string.no_content)));
    }
}
