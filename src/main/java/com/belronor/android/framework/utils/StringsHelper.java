package com.belronor.android.framework.utils;

import android.content.res.Resources;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;

import java.util.Locale;

/** Texts of map values: coordinates, speeds, compass directions and heights in the map's units. */
public final class StringsHelper {

    private static final int[] DIRECTIONS = {R.string.wind_direction_n, R.string.wind_direction_nne,
            R.string.wind_direction_ne, R.string.wind_direction_ene, R.string.wind_direction_e,
            R.string.wind_direction_ese, R.string.wind_direction_se, R.string.wind_direction_sse,
            R.string.wind_direction_s, R.string.wind_direction_ssw, R.string.wind_direction_sw,
            R.string.wind_direction_wsw, R.string.wind_direction_w, R.string.wind_direction_wnw,
            R.string.wind_direction_nw, R.string.wind_direction_nnw};

    private StringsHelper() {
    }

    /** e.g. "41.88N": the value without its sign, followed by the suffix of its hemisphere. */
    public static String formatMapCoordinates(String positiveSuffix, String negativeSuffix, float value) {
        return String.format(Locale.US, "%.2f%s", Math.abs(value), value >= 0 ? positiveSuffix : negativeSuffix);
    }

    /** A speed given in km/h, in the map's units (mph or km/h). */
    public static String getSpeedString(Resources res, int speedKph, boolean withUnits,
            WSIMapMeasurementUnitsSettings settings) {
        boolean metric = settings.isMetric();
        int speed = metric ? speedKph : Math.round(UnitsConvertor.convertKPHToMPH(speedKph));
        return withUnits ? speed + " " + res.getString(metric ? R.string.kph_sign : R.string.mph_sign)
                : String.valueOf(speed);
    }

    /** The 16-point compass name of an azimuth in degrees (0 = north, clockwise). */
    public static String getStrDirectionFromAzimuth(Resources res, int azimuth,
            WSIMapMeasurementUnitsSettings settings) {
        int sector = (int) Math.round(((azimuth % 360 + 360) % 360) / 22.5) % DIRECTIONS.length;
        return res.getString(DIRECTIONS[sector]);
    }

    /** A height given in feet, in the map's units (feet or meters), with one decimal. */
    public static String applyHeightUnitsForValue(Resources res, float heightFeet,
            WSIMapMeasurementUnitsSettings settings) {
        if (Float.isNaN(heightFeet)) {
            return res.getString(R.string.no_data_sign);
        }
        boolean metric = settings.isMetric();
        float height = metric ? UnitsConvertor.convertFeetToMeters(heightFeet) : heightFeet;
        return String.format(Locale.US, "%.1f %s", height,
                res.getString(metric ? R.string.meter_sign : R.string.feet_sign));
    }
}
