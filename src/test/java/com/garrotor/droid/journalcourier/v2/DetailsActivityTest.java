package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.BreakingContentListener;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidHost;
import testsupport.AppUser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class DetailsActivityTest {

    /** From the app's start: the save button of a story shows its image and saves the story to Saved stories; the
     *  remove button there unsaves it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theSaveButtonOfAStorySavesAndUnsavesIt() throws Exception {
        AppUser user = AppUser.start();
        user.tap("Lakefront bridge reopens after two years of repairs");
        ImageView save = user.view(R.id.saveDetailsImage);
        assertTrue(save.getDrawable().getIntrinsicWidth() > 0);
        user.tap(save);
        ImageView remove = user.view(R.id.unSaveDetailsImage);
        assertTrue(remove.getDrawable().getIntrinsicWidth() > 0);
        assertFalse(save.isShown());

        user.back();
        user.tap(R.id.hamburger_button_menu);
        user.tap("Saved stories");
        user.tap("Lakefront bridge reopens after two years of repairs");
        user.tap(R.id.unSaveDetailsImage);
        user.sees(user.top().getString(R.string.no_content));
    }

    /** From the app's start on a tablet: a story shows the stories before and after it in its "more articles" column,
     *  and tapping one opens it. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-port")
    public void onATabletAStoryShowsMoreArticlesThatOpen() throws Exception {
        AppUser user = AppUser.start();
        user.tap("School board approves new science wing");
        user.sees("2 of 14");
        String story = user.page("School board approves new science wing</div>");
        assertTrue(story, story.contains(user.top().getString(R.string.more_articles)));
        assertTrue(story.contains("Lakefront bridge reopens after two years of repairs"));
        assertTrue(story.contains("href=\"http://showarticle/2\""));

        user.tapLink("http://showarticle/0");
        user.sees("1 of 14");
    }

    /** From the app's start: a breaking story (its block is not in the menu) highlighted in a list opens as a story. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aHighlightedBreakingStoryOpensAsAStory() throws Exception {
        AppUser user = AppUser.start();
        List<ContentItem> stories = new ArrayList<ContentItem>();
        VerveApplication.getInstance().getCAPI().getBreakingContent(new BreakingContentListener() {
            public void onContentRecieved(List<ContentApiManager.BreakingContent> breaking) {
                stories.add(breaking.get(0).getContentItems().get(0).duplicate());
            }

            public void onContentFailed(Exception ex) {
            }
        });
        user.await("the breaking stories", () -> !stories.isEmpty());
        stories.get(0).setHighlightPosition(1);
        user.open(DetailsActivity.createIntent(VerveApplication.getInstance().getCAPI().findBlockById(1001), stories, 0,
                user.top()));
        user.page("Downtown water main break closes Superior Avenue");
        user.sees("Top Stories", "1 of 1");
    }
}
