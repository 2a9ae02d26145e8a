package com.garrotor.droid.journalcourier.v2.wsiweather;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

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
public class WsiForecastParserTest {

    private final WsiForecastParser parser = new WsiForecastParser();
    private String service;

    @Before
    public void setUp() {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        service = app.getString(R.string.wsi_server_url) + app.getString(R.string.wsi_server_version) + "/"
                + app.getString(R.string.wsi_server_service) + "/";
    }

    private InputStream open(String path) throws Exception {
        return new URL(service + path).openStream();
    }

    @Test
    public void cityReportIsReadInBothUnitSystems() throws Exception {
        List<WsiForecastCity> cities;
        try (InputStream in = open("Locations/Cities/" + Uri.encode("Seattle, WA"))) {
            cities = parser.parseCities(in);
        }
        assertEquals(1, cities.size());
        assertEquals("98101", cities.get(0).getZipCode());

        WsiForecast forecast;
        try (InputStream in = open("Weather/Report/" + cities.get(0).getCityId() + "?filter=1,4&days=10")) {
            forecast = parser.parseForecast(in);
        }
        assertEquals("Seattle", forecast.getCityName());
        assertEquals(47, forecast.getTempF());
        assertEquals(8, forecast.getTempC());
        assertEquals(44, forecast.getFeelsLikeF());
        assertEquals(7, forecast.getFeelsLikeC());
        assertEquals(5, forecast.getDailyForecast().size());
        assertEquals(50, forecast.getDailyForecast().get(1).getHiTempF());
        assertEquals(10, forecast.getDailyForecast().get(1).getHiTempC());
        assertEquals(-1, forecast.getDailyForecast().get(0).getDateUtc().compareTo(
                forecast.getDailyForecast().get(1).getDateUtc()));
    }

    @Test
    public void citiesAreFoundByZipAndByCoordinates() throws Exception {
        try (InputStream in = open("Locations/Cities/02108")) {
            assertEquals("Boston", parser.parseCities(in).get(0).getCityName());
        }
        try (InputStream in = open("Locations/Cities/25.800000/-80.200000")) {
            assertEquals("Miami", parser.parseCities(in).get(0).getCityName());
        }
        try (InputStream in = open("Weather/Report/347936?filter=1,4&days=10")) {
            assertEquals("T-Storms", parser.parseForecast(in).getSky());
        }
    }
}
