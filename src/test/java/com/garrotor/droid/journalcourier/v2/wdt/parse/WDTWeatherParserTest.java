package com.garrotor.droid.journalcourier.v2.wdt.parse;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataCurrent;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WDTWeatherParserTest {

    private Application app;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The forecast for a place, asked the way the app fills in its endpoint. */
    private WDTWeatherData forecast(double lat, double lon) throws Exception {
        String url = app.getString(R.string.WDTEndpoint).replace("_UNITS_", "us")
                .replace("_LAT_", String.format(Locale.US, "%f", lat))
                .replace("_LON_", String.format(Locale.US, "%f", lon));
        try (InputStream in = new URL(url).openStream()) {
            return WDTWeatherParser.parseWDTWeatherData(in);
        }
    }

    @Test
    public void forecastIsReadAndShownInBothUnitSystems() throws Exception {
        WDTWeatherData data = forecast(39.74, -104.99);
        assertEquals("Denver", data.getLocation().getCity());
        assertEquals(-7.0, data.getLocation().getUtc_offset(), 0);
        WDTWeatherDataCurrent current = data.getWdtCurrentForecast();
        assertEquals(12, data.getHourlyForecastSize());
        assertEquals(5, data.getDailyForecastSize());
        assertEquals(44, data.getDailyForecastItem(0).getMax_temp());

        assertEquals("38°", WDTUnitConvertBuilder.toDegrees(app, current.getTemp(), 0));
        assertEquals("3°", WDTUnitConvertBuilder.toDegrees(app, current.getTemp(), 1));
        assertEquals("8 mph", WDTUnitConvertBuilder.toSpeed(app, current.getWnd_spd(), 0));
        assertEquals("13 kph", WDTUnitConvertBuilder.toSpeed(app, current.getWnd_spd(), 1));
        assertEquals("30.11 in", WDTUnitConvertBuilder.toPressure(app, current.getSfc_press(), 0));
        assertEquals("1020 mbar", WDTUnitConvertBuilder.toPressure(app, current.getSfc_press(), 1));
    }
}
