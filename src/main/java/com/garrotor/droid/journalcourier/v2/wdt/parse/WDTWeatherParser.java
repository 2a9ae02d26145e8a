/*
 * Turns a weather plist stream into a WDTWeatherData holding units, location, current conditions,
 * and hourly and daily forecast lists. Every value comes through PListParser key paths. Dotted
 * paths reach into the location and current dicts, and indexed lookups reach into the hourly and
 * daily arrays of dicts. A null stream yields an empty WDTWeatherData.
 */
package com.garrotor.droid.journalcourier.v2.wdt.parse;

import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataCurrent;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataHourly;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherLocation;

import java.io.InputStream;

public class WDTWeatherParser {
    private static final String HOURLY = "hourly";
    private static final String DAILY = "daily";
    /**
     * These sentinels are stored in place of missing fields so callers can tell absent data from
     * real values: -999 for integers, -999.9 for doubles, and "null" for the sunrise and sunset
     * strings.
     */
    public static String NULL_ITEM_STRING = "null";
    public static int NULL_ITEM_INT = -999;
    public static double NULL_ITEM_DOUBLE = -999.9;

    public static WDTWeatherData parseWDTWeatherData(InputStream in) {
        WDTWeatherData wwd = new WDTWeatherData();
        if (in != null) {
            PListParser pListParser = new PListParser(in);
            wwd = new WDTWeatherData();
            // units
            wwd.setUnits(pListParser.getString("units.us"));
            // location
            WDTWeatherLocation wwdl = new WDTWeatherLocation();
            // Location strings have no default, so a missing key leaves them null rather than set
            // to the string sentinel.
            wwdl.setCity(pListParser.getString("location.city"));
            wwdl.setTimezone(pListParser.getString("location.timezone"));
            wwdl.setRegion(pListParser.getString("location.region"));
            wwdl.setCountry(pListParser.getString("location.country"));
            // getDouble casts to Double, so lat and lon must be stored as real; an integer element
            // would throw ClassCastException instead of taking the default.
            wwdl.setLat(pListParser.getDouble("location.lat",
                    NULL_ITEM_DOUBLE));
            wwdl.setLon(pListParser.getDouble("location.lon",
                    NULL_ITEM_DOUBLE));
            wwdl.setUtc_offset(pListParser.getDouble("location.utc_offset",
                    NULL_ITEM_DOUBLE));
            wwd.setLocation(wwdl);

            // current
            WDTWeatherDataCurrent wwdc = new WDTWeatherDataCurrent();
            wwdc.setWnd_dir(pListParser.getString("current.wnd_dir"));
            wwdc.setWx(pListParser.getString("current.wx"));
            wwdc.setIcon_code(pListParser.getString("current.icon_code"));
            wwdc.setWnd_spd(pListParser.getInteger("current.wnd_spd_mph",
                    NULL_ITEM_INT));
            wwdc.setWnd_spd(pListParser.getInteger("current.wnd_spd_mph",
                    NULL_ITEM_INT));
            // Integer fields such as temp_F must be integer elements; a missing key gives -999.
            wwdc.setTemp(pListParser.getInteger("current.temp_F",
                    NULL_ITEM_INT));
            wwdc.setRh(pListParser.getInteger("current.rh", NULL_ITEM_INT));
            wwdc.setApperent_temp(pListParser.getInteger(
                    "current.apparent_temp_F", NULL_ITEM_INT));
            wwdc.setDewp(pListParser.getInteger("current.dewp_F",
                    NULL_ITEM_INT));
            wwdc.setSfc_press(pListParser.getDouble("current.sfc_pres_in",
                    NULL_ITEM_DOUBLE));
            wwdc.setSunrise(pListParser.getString("current.sunrise",
                    NULL_ITEM_STRING));
            wwdc.setSunset(pListParser.getString("current.sunset",
                    NULL_ITEM_STRING));
            wwd.setWdtCurrentForecast(wwdc);

            // hourly
            int size = pListParser.getArraySize(HOURLY);
            if (size > 0) {
                // Each pass rereads the array size, and every index stays below it, so
                // getArrayObject never gets an out-of-range index here.
                for (int i = 0; i < pListParser.getArraySize(HOURLY); i++) {
                    WDTWeatherDataHourly wwdh = new WDTWeatherDataHourly();
                    // Hourly string fields have no default and stay null when the element lacks
                    // them.
                    wwdh.setShorttime(pListParser.getArrayString(HOURLY, i,
                            "shorttime"));
                    wwdh.setWnd_dir(pListParser.getArrayString(HOURLY, i,
                            "wnd_dir"));
                    wwdh.setIcon_code(pListParser.getArrayString(HOURLY, i,
                            "icon_code"));
                    wwdh.setTemp(pListParser.getArrayInteger(HOURLY, i,
                            "temp_F", NULL_ITEM_INT));
                    wwdh.setWnd_spd(pListParser.getArrayInteger(HOURLY, i,
                            "wnd_spd_mph", NULL_ITEM_INT));
                    // epoch_UTC is stored as a string and parsed here. A missing entry passes
                    // null, which Long.parseLong rejects with NumberFormatException, so the time
                    // becomes 0, as it does for text like abc.
                    try {
                        wwdh.setEpochUTC(Long.parseLong(pListParser
                                .getArrayString(HOURLY, i, "epoch_UTC")));
                    } catch (NumberFormatException n) {
                        wwdh.setEpochUTC(0L);
                    }

                    wwd.addHourlyForecast(wwdh);
                }
            }

            // daily
            if (pListParser.getArraySize(DAILY) > 0) {
                // getArraySize returns -1 when daily is absent, so no daily forecasts are added.
                // pop, max_temp_F and min_temp_F fall back to -999 when missing.
                for (int i = 0; i < pListParser.getArraySize(DAILY); i++) {
                    WDTWeatherDataDaily wwdd = new WDTWeatherDataDaily();
                    wwdd.setSummary_date(pListParser.getArrayString(DAILY, i,
                            "summary_date"));
                    wwdd.setIcon_code(pListParser.getArrayString(DAILY, i,
                            "icon_code"));
                    wwdd.setMax_temp(pListParser.getArrayInteger(DAILY, i,
                            "max_temp_F", NULL_ITEM_INT));
                    wwdd.setMin_temp(pListParser.getArrayInteger(DAILY, i,
                            "min_temp_F", NULL_ITEM_INT));
                    wwdd.setPop(pListParser.getArrayInteger(DAILY, i,
                            "pop", NULL_ITEM_INT));
                    wwd.addDailyForecast(wwdd);
                }
            }
        }
        // When in was null, this is the object created first, with none of the setters above
        // applied.
        return wwd;
    }
}
