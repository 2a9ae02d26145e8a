package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertFalse;

import android.os.SystemClock;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidHost;
import testsupport.AppUser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class SettingsActivityTest {

    /** From the app's start: backing out of AccuWeather's location screen leaves the settings free of the weather's
     *  progress dialog. */
    @Test
    public void backingOutOfTheAccuWeatherLocationLeavesNoProgressDialog() throws Exception {
        AppUser user = AppUser.start();
        user.tap(R.id.hamburger_button_menu);
        user.tap(R.id.button_settings);
        user.tap("Cleveland, Ohio");
        user.top(AccuWeatherLocationActivity.class);
        user.back();
        SettingsActivity settings = user.top(SettingsActivity.class);
        long back = SystemClock.uptimeMillis();
        user.await("a second after", () -> SystemClock.uptimeMillis() > back + 1000);
        assertFalse(user.texts().toString(), user.texts().contains(settings.getString(R.string.refreshing_weather_)));
    }
}
