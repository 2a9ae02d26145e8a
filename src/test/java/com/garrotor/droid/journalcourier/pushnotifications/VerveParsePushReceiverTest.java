package com.garrotor.droid.journalcourier.pushnotifications;

import android.content.Intent;

import com.garrotor.droid.journalcourier.v2.DetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidHost;
import testsupport.AppUser;

/** Push notifications as Parse hands them to the app's receiver: the payload's fields say what opening one shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class VerveParsePushReceiverTest {

    @Test
    public void openingAPushWhoseStoryIdIsANumberOpensTheStory() throws Exception {
        AppUser user = AppUser.start();
        user.top().sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(user.top().getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Bridge reopens\",\"eid\":100101}"));

        user.top(DetailsActivity.class);
        user.page("Lakefront bridge reopens after two years of repairs");
    }
}
