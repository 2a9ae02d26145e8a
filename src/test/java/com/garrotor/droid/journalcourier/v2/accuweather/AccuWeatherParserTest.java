package com.garrotor.droid.journalcourier.v2.accuweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrotor.droid.journalcourier.R;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccuWeatherParserTest {

    private final AccuWeatherParser parser = new AccuWeatherParser();
    private String service;

    @Before
    public void setUp() {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        service = app.getString(R.string.accuweather_url);
    }

    private AccuWeatherData weatherData(String query) throws Exception {
        try (InputStream in = new URL(service + "weather-data.asp?" + query).openStream()) {
            return parser.parseWeatherData(in);
        }
    }

    @Test
    public void weatherForCoordinatesIsReadInBothUnitSystems() throws Exception {
        AccuWeatherData imperial = weatherData("slat=41.880000&slon=-87.630000&metric=0");
        assertEquals("Chicago", imperial.getLocalCity());
        assertEquals("F", imperial.getUnitsTemp());
        assertEquals(45, imperial.getCurrentCondTemperature());
        assertEquals(12, imperial.getCurrentCondWindSpeed());
        assertEquals(3, imperial.getCurrentCondWeatherIcon());
        assertEquals(5, imperial.getForecastDays().size());
        assertEquals(52, imperial.getForecastDays().get(1).getDayTimeForecast().getHighTemperature());
        assertEquals("Rain", imperial.getForecastDays().get(1).getDayTimeForecast().getTextShort());

        AccuWeatherData metric = weatherData("slat=41.880000&slon=-87.630000&metric=1");
        assertEquals("C", metric.getUnitsTemp());
        assertEquals(7, metric.getCurrentCondTemperature());
        assertEquals(19, metric.getCurrentCondWindSpeed());
        assertEquals(11, metric.getForecastDays().get(1).getDayTimeForecast().getHighTemperature());
    }

    @Test
    public void cityFoundByNameGivesTheLocationToAskWeatherFor() throws Exception {
        List<AccuWeatherCity> cities;
        try (InputStream in = new URL(service + "city-find.asp?location=den").openStream()) {
            cities = parser.parseWeatherCity(in);
        }
        assertEquals(1, cities.size());
        assertEquals("Denver", cities.get(0).getCity());

        AccuWeatherData denver = weatherData("location=" + cities.get(0).getLocationId() + "&metric=0");
        assertEquals("Denver", denver.getLocalCity());
        assertEquals("80202", denver.getLocalPostalCode());
        assertTrue(weatherData("location=33131&metric=0").getLocalCity().equals("Miami"));
    }
}
