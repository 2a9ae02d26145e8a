/*
 * Turns XML responses into weather model objects by attaching android.sax listeners and running a
 * SAX parse on UTF-8 input. parseCities collects one WsiForecastCity per City element under a
 * Cities root. parseForecast fills one WsiForecast from a City's attributes, its
 * CurrentObservation and each DailyForecast Day. Malformed XML comes out as an unchecked
 * IllegalArgumentException, not an IOException.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WsiForecastParser {

    public List<WsiForecastCity> parseCities(InputStream input) throws IOException {

        final List<WsiForecastCity>  locations = new ArrayList<WsiForecastCity>();

        // Only City elements directly under a root named Cities reach the listener; other elements
        // are ignored.
        RootElement root = new RootElement("Cities");
        Element city = root.getChild("City");
        city.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                WsiForecastCity cityItem = new WsiForecastCity();
                cityItem.setCityId(attributes.getValue("Id"));
                cityItem.setCityName(attributes.getValue("Name"));
                cityItem.setStateAbbr(attributes.getValue("StateAbbr"));
                cityItem.setZipCode(attributes.getValue("PreferredZipCode"));
                // make sure something was filled out...
                if (!cityItem.getCityId().equals("")){
                    locations.add(cityItem);
                }
            }
        });
        try {
            Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (SAXException e) {
            throw new IllegalArgumentException("Invalid XML", e);
        }

        return locations;
    }

    public WsiForecast parseForecast(InputStream input) throws IOException {

    	//create root container for this document
        final AtomicReference<WsiForecast> forecastRef = new AtomicReference<WsiForecast>(new WsiForecast());

        //set up the XML element structure
        RootElement root = new RootElement("Cities");
        // Listeners are bound by path, e.g. Cities/City/DailyForecast/Day; the AtomicReference is
        // a mutable holder the anonymous listeners can reach through a final local.
        Element city = root.getChild("City");
        Element currentObservation = city.getChild("CurrentObservation");
        Element dailyForecast = city.getChild("DailyForecast").getChild("Day");
        
        // Each City start replaces the held forecast, so with several City elements the last wins
        // and later observations and days attach to it.
        city.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                WsiForecast forecast = new WsiForecast();
                forecast.setCityId(attributes.getValue("Id"));
                forecast.setCityName(attributes.getValue("Name"));
                forecast.setStateAbbr(attributes.getValue("StateAbbr"));
                forecastRef.set(forecast);
            }
        });

        // Numeric attributes go through Integer.parseInt, so a missing or non-integer value throws
        // NumberFormatException out of parseForecast; wind direction, precipitation and day/night
        // stay strings.
        currentObservation.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                forecastRef.get().setTempF(Integer.parseInt(attributes.getValue("TempF")));
                forecastRef.get().setTempC(Integer.parseInt(attributes.getValue("TempC")));
                forecastRef.get().setFeelsLikeF(Integer.parseInt(attributes.getValue("FeelsLikeF")));
                forecastRef.get().setFeelsLikeC(Integer.parseInt(attributes.getValue("FeelsLikeC")));
                forecastRef.get().setHumidity(Integer.parseInt(attributes.getValue("RelHumidity")));
                forecastRef.get().setWndSpdMph(Integer.parseInt(attributes.getValue("WndSpdMph")));
                forecastRef.get().setWndDirCardinal(attributes.getValue("WndDirCardinal"));
                forecastRef.get().setPrecip(attributes.getValue("TwentyFourHrPrecip"));
                forecastRef.get().setIconCode(Integer.parseInt(attributes.getValue("IconCode")));
                forecastRef.get().setSky(shortenSkyText(attributes.getValue("Sky")));
                forecastRef.get().setDayNight(attributes.getValue("DayNight"));
            }
        });
        
        // Days are appended in document order to the current forecast's list.
        dailyForecast.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                WsiForecastDay dailyItem = new WsiForecastDay();
                // Date.parse reads the attribute as date text and returns epoch milliseconds; it
                // throws IllegalArgumentException on text it cannot read.
                dailyItem.setDateUtc(new Date(Date.parse(attributes.getValue("ValidDateUtc"))));
                dailyItem.setHiTempF(Integer.parseInt(attributes.getValue("HiTempF")));
                dailyItem.setLoTempF(Integer.parseInt(attributes.getValue("LoTempF")));
                dailyItem.setHiTempC(Integer.parseInt(attributes.getValue("HiTempC")));
                dailyItem.setLoTempC(Integer.parseInt(attributes.getValue("LoTempC")));
                dailyItem.setIconCode(Integer.parseInt(attributes.getValue("IconCode")));
                dailyItem.setSky(shortenSkyText(attributes.getValue("SkyText")));
                forecastRef.get().getDailyForecast().add(dailyItem);
            }
        });
        try {
            Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (SAXException e) {
            throw new IllegalArgumentException("Invalid XML", e);
        }

        // Without any City element the initial empty WsiForecast is returned, not null.
        return forecastRef.get();
    }

    /**
     * For example "Thunderstorms/Wind" becomes "T-Storms / Wind".
     */
    private String shortenSkyText(String sky) {
        return sky.replace("Thunderstorms", "T-Storms")
                .replace("Thundershowers", "T-Showers")
                .replace("/", " / ");
    }
}
