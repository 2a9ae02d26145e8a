package com.belronor.android.framework.utils;

import android.content.res.Resources;

/** Unit conversions of the map framework. */
public final class UnitsConvertor {

    private static final float KM_PER_MILE = 1.609344f;
    private static final float METERS_PER_FOOT = 0.3048f;
    private static final float MILLIBARS_PER_INCH = 33.8639f;

    private UnitsConvertor() {
    }

    /** Device-independent pixels to pixels of the device's screen. */
    public static float convertDipToPx(float dip) {
        return dip * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float convertFahrenheitToCelsius(float fahrenheit) {
        return (fahrenheit - 32f) * 5f / 9f;
    }

    public static int convertMPHToKPH(int mph) {
        return Math.round(mph * KM_PER_MILE);
    }

    public static float convertKPHToMPH(float kph) {
        return kph / KM_PER_MILE;
    }

    public static float convertFeetToMeters(float feet) {
        return feet * METERS_PER_FOOT;
    }

    /** Inches of mercury to millibars, rounded. */
    public static int convertInchesToMillibars(float inches) {
        return Math.round(inches * MILLIBARS_PER_INCH);
    }
}
