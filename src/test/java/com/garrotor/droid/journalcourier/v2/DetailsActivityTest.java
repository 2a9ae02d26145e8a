package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.garrotor.droid.journalcourier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /** From the app's start: the save button of a story shows its image and saves the story to Saved stories; the
     *  remove button there unsaves it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theSaveButtonOfAStorySavesAndUnsavesIt() throws Exception {
        AppRun run = AppRun.start();
        run.click("Lakefront bridge reopens after two years of repairs");
        ImageView save = run.view(R.id.saveDetailsImage);
        assertTrue(save.getDrawable().getIntrinsicWidth() > 0);
        run.click(save);
        ImageView remove = run.view(R.id.unSaveDetailsImage);
        assertTrue(remove.getDrawable().getIntrinsicWidth() > 0);
        assertFalse(save.isShown());

        run.top().onBackPressed();
        run.click(run.view(R.id.hamburger_button_menu));
        run.click("Saved stories");
        run.click("Lakefront bridge reopens after two years of repairs");
        run.click(run.view(R.id.unSaveDetailsImage));
        run.until("no saved story", () -> run.texts().contains(run.top().getString(R.string.no_content)));
    }

    /** From the app's start on a tablet: a story shows the stories before and after it in its "more articles" column,
     *  and tapping one opens it. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-port")
    public void onATabletAStoryShowsMoreArticlesThatOpen() throws Exception {
        AppRun run = AppRun.start();
        run.click("School board approves new science wing");
        run.until("the second story", () -> run.texts().contains("2 of 14"));
        String story = run.page("School board approves new science wing</div>");
        assertTrue(story, story.contains(run.top().getString(R.string.more_articles)));
        assertTrue(story.contains("Lakefront bridge reopens after two years of repairs"));
        assertTrue(story.contains("href=\"http://showarticle/2\""));

        run.tapLink("http://showarticle/0");
        run.until("the first story", () -> run.texts().contains("1 of 14"));
    }
}
