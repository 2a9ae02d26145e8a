package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.ListAdapter;

import com.garrotor.droid.journalcourier.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CapiService;
import standin.StandInServer;
import testsupport.AndroidHost;
import testsupport.AppUser;

/**
 * The app's start as Android does it: the manifest's launcher activity registers with the content API for an
 * edition, loads its sections and opens the main screen with the first section's stories.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class SplashActivityTest {

    private Application app;
    private CapiService capi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        capi = StandInServer.start().service(CapiService.class);
    }

    @After
    public void tearDown() {
        capi.listEditions(null);
    }

    /** The main screen the splash opens, once it shows the given section title and story titles. */
    private static void opensTheMainScreenWith(AppUser user, String... texts) throws Exception {
        user.top(NavigationActivity.class);
        user.sees(texts);
    }

    @Test
    public void theDefaultEditionOpensWithItsFirstSectionsStories() throws Exception {
        AppUser user = AppUser.launch();

        opensTheMainScreenWith(user, "Top Stories", "Lakefront bridge reopens after two years of repairs",
                "School board approves new science wing");
        assertEquals("journalcourier", VerveApplication.getInstance().getCAPI().getLocale().getKey());
    }

    @Test
    public void theMainScreenTellsTheBreakingStoryItsBarShows() throws Exception {
        AppUser user = AppUser.launch();

        opensTheMainScreenWith(user, "Downtown water main break closes Superior Avenue");
        assertEquals("Downtown water main break closes Superior Avenue",
                user.top(NavigationActivity.class).getVisibleBreakingNewsBarContentItem().getTitle());
    }

    @Test
    public void withoutTheDefaultEditionThePickedOneOpens() throws Exception {
        capi.listEditions(Arrays.asList("valley", "lakeshore"));
        AppUser user = AppUser.launch();

        user.await("the edition picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.select_locale), shadowOf(picker).getTitle().toString());
        ListAdapter editions = picker.getListView().getAdapter();
        assertEquals(2, editions.getCount());
        assertEquals("Valley Edition", editions.getItem(0).toString());
        assertEquals("Lakeshore Edition", editions.getItem(1).toString());

        shadowOf(picker).clickOnItem(0);
        opensTheMainScreenWith(user, "Valley News", "Lakewood names new fire chief", "Parma repaves Ridge Road");
        assertEquals("valley", VerveApplication.getInstance().getCAPI().getLocale().getKey());
    }

    @Test
    public void noEditionAtAllIsReported() throws Exception {
        capi.listEditions(Collections.<String>emptyList());
        AppUser user = AppUser.launch();
        SplashActivity splash = user.top(SplashActivity.class);

        user.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_empty_locale_list, "journalcourier-phone", "1.0"),
                shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
