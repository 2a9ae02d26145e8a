package com.garrotor.droid.journalcourier.v2.wdt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.weather.WeatherDataListener;
import com.garrotor.droid.journalcourier.v2.wdt.activities.WDTForecastLocationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;
import testsupport.AndroidHost;
import testsupport.AppUser;

/** The WDT forecast's locations from the app's start: a city found by name through the device's geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class WDTLocationSearchTest {

    @Test
    public void aCitySearchedByNameIsSuggestedAndOnceChosenIsAddedAndTheForecastFollowsIt() throws Exception {
        AppUser user = AppUser.start();
        user.tap(R.id.hamburger_button_menu);
        user.tap("Weather");
        user.tap("WDT Weather");
        user.sees("Cleveland, OH", "41°", "Cloudy");

        user.tap(R.id.wdt_forecast_topRight);
        user.top(WDTForecastLocationActivity.class);
        user.tap("Add location");
        user.type("Chic");
        user.sees("Chicago, IL");
        user.tap("Chicago, IL");
        user.sees("Chicago, IL", "Cleveland, OH", "Add location");

        user.tap(R.id.button_back);
        user.top(NavigationActivity.class);
        user.sees("Chicago, IL", "45°", "Partly Cloudy");
    }

    @Test
    public void withoutTheForecastBlockTheListenerHearsOneFailureOnly() throws Exception {
        StandInServer.start();
        List<String> heard = new ArrayList<String>();
        VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, new WeatherDataListener() {
            @Override
            public void onWeatherDataReady() {
                heard.add("ready");
            }

            @Override
            public void onWeatherDataFailed(Exception ex) {
                heard.add("failed");
            }
        });
        // time for a forecast fetched anyway to come back
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("failed"), heard);
    }
}
