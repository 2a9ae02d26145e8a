package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AndroidHost;
import testsupport.AppUser;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = AndroidHost.WebEngine.class)
public class MixedMediaActivityTest {

    /** From the app's start: a photo gallery pages through its photos with their captions; a photo saved from it is
     *  listed under Saved photos until it is removed there. */
    @Test
    public void aGalleryPagesThroughItsPhotosAndAPhotoIsSavedAndRemoved() throws Exception {
        AppUser user = AppUser.start();
        user.tap(R.id.hamburger_button_menu);
        user.tap("Photo Galleries");
        user.tap(R.id.thumbImage);
        user.sees("1 of 4");
        assertTrue(user.texts().contains("Crowds cross the Lakefront bridge on its first day open."));
        String photo = user.page("/files/capi/photo1.jpg");
        assertTrue(photo, photo.contains("href=\"http://playvideo\" style=\"display: none;\""));

        ViewPager pager = user.view(R.id.gallery_pager);
        pager.setCurrentItem(1);
        user.sees("2 of 4");
        View page = pager.findViewWithTag("image_1");
        assertEquals("Cleanup after Saturday's storms.", ((TextView) page.findViewById(R.id.txtcaption)).getText());
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("/files/capi/photo5.jpg"));

        tapSaveOnceTheSavedStateHasCome(user);
        user.sees("Remove");
        user.tap(R.id.button_back);
        user.tap(R.id.hamburger_button_menu);
        user.tap("Saved photos");
        user.tap(R.id.imgIcon);
        user.sees("1 of 1");
        assertTrue(user.texts().contains("Cleanup after Saturday's storms."));
        user.tap("Remove");
        user.sees(user.top().getString(R.string.no_content));
    }

    /** From the app's start: a photo of a gallery opened on its own, as its story screen opens it, is saved. */
    @Test
    public void aPhotoOpenedFromAGalleryStoryIsSaved() throws Exception {
        AppUser user = AppUser.start();
        DisplayBlock galleries = VerveApplication.getInstance().getCAPI().findBlockById(1010);
        List<ContentItem> stories = new ArrayList<ContentItem>();
        VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(galleries), new ContentListener() {
            public void onContentRecieved(ContentResponse response) {
                stories.addAll(response.getItems());
            }

            public void onContentFailed(VerveError error) {
            }
        });
        user.await("the galleries", () -> !stories.isEmpty());
        user.open(MixedMediaActivity.createIntent(galleries, stories.get(0), 1, false, user.top()));
        user.sees("2 of 3", "The ribbon is cut at the east end.");

        tapSaveOnceTheSavedStateHasCome(user);
        user.sees("Remove");
    }

    /** From the app's start: a user who leaves Saved photos before its photos have come sees the next section. */
    @Test
    public void leavingSavedPhotosBeforeItsPhotosComeShowsTheNextSection() throws Exception {
        AppUser user = AppUser.start();
        CountDownLatch busy = new CountDownLatch(1);
        contentApiWork().submit(() -> busy.await(20, TimeUnit.SECONDS));
        user.tap(R.id.hamburger_button_menu);
        user.tap("Saved photos");
        user.tap(R.id.hamburger_button_menu);
        user.tap("Sports");
        busy.countDown();
        user.sees("Guardians win in extra innings");
    }

    /**
     * The page asked the content API whether its photo is saved, after the work queued there before: the answer
     * (not saved) is applied as it comes, so the user taps Save once it has come.
     */
    private static void tapSaveOnceTheSavedStateHasCome(AppUser user) throws Exception {
        Future<?> asked = contentApiWork().submit(() -> { });
        user.await("the photo's saved state", asked::isDone);
        user.step();
        user.tap("Save");
    }

    /** The content API's single background thread, which does its work in order. */
    private static ExecutorService contentApiWork() {
        Object api = ReflectionHelpers.getField(VerveApplication.getInstance().getCAPI(), "api");
        return ReflectionHelpers.getField(api, "backgroundExecutor");
    }
}
