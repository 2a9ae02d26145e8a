package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AndroidHost;
import testsupport.AppUser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class SettingsAboutActivityTest {

    /** From the app's start: About's Legal entry shows the app's legal text. */
    @Test
    public void aboutShowsTheLegalText() throws Exception {
        AppUser user = AppUser.start();
        user.tap(R.id.hamburger_button_menu);
        user.tap(R.id.button_settings);
        user.tap("About");
        Dialog before = ShadowDialog.getLatestDialog();
        user.tap("Legal");
        user.await("the legal text", () -> ShadowDialog.getLatestDialog() != before);
        try (InputStream legal = user.top().getAssets().open("legal.txt")) {
            assertEquals(new String(legal.readAllBytes(), StandardCharsets.UTF_8),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
    }
}
