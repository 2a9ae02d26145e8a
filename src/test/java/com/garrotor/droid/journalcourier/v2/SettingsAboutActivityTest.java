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
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutActivityTest {

    /** From the app's start: About's Legal entry shows the app's legal text. */
    @Test
    public void aboutShowsTheLegalText() throws Exception {
        AppRun run = AppRun.start();
        run.click(run.view(R.id.hamburger_button_menu));
        run.click(run.view(R.id.button_settings));
        run.click("About");
        Dialog before = ShadowDialog.getLatestDialog();
        run.click("Legal");
        run.until("the legal text", () -> ShadowDialog.getLatestDialog() != before);
        try (InputStream legal = run.top().getAssets().open("legal.txt")) {
            assertEquals(new String(legal.readAllBytes(), StandardCharsets.UTF_8),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        }
    }
}
