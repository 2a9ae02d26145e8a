package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertTrue;

import com.garrotor.droid.journalcourier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidHost;
import testsupport.AppUser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class CommentsActivityTest {

    /** From the app's start: the Comment link under a story opens the comments page of that story. */
    @Test
    public void theCommentLinkOfAStoryOpensItsCommentsPage() throws Exception {
        AppUser user = AppUser.start();
        user.tap("Lakefront bridge reopens after two years of repairs");
        user.tapLink("http://comment_action/");
        user.top(CommentsActivity.class);
        String comments = user.page("fb-comments");
        assertTrue(comments, comments.contains("data-href=\"https://journalcourier.example/news/lakefront-bridge-reopens\""));
        assertTrue(comments.contains("appId=" + user.top().getString(R.string.facebook_app_id)));
        assertTrue(user.texts().contains(user.top().getString(R.string.comments)));
    }
}
