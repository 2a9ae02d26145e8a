package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertTrue;

import com.garrotor.droid.journalcourier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    /** From the app's start: the Comment link under a story opens the comments page of that story. */
    @Test
    public void theCommentLinkOfAStoryOpensItsCommentsPage() throws Exception {
        AppRun run = AppRun.start();
        run.click("Lakefront bridge reopens after two years of repairs");
        run.tapLink("http://comment_action/");
        run.until("the comments", () -> run.top() instanceof CommentsActivity);
        String comments = run.page("fb-comments");
        assertTrue(comments, comments.contains("data-href=\"https://journalcourier.example/news/lakefront-bridge-reopens\""));
        assertTrue(comments.contains("appId=" + run.top().getString(R.string.facebook_app_id)));
        assertTrue(run.texts().contains(run.top().getString(R.string.comments)));
    }
}
