package com.garrotor.droid.journalcourier.v2.wdt.helpers;

import android.content.Context;

import com.garrotor.droid.journalcourier.R;
import com.belronor.android.framework.utils.UnitsConvertor;

/**
* Description of class :
* Class is responsible for converting units to required scheme.
 */
public class WDTUnitConvertBuilder {

    /**
     * Separates the number from the unit for speed and pressure; temperature uses no space.
     */
    private static final String SPACE = " ";

    /**
     * Converts fahrenheit (°F) into degrees - Celsius (°C) if the required scheme is metric
     *
     * @param itemValue Input parameter which is fahrenheit units.
     * @param unitsType Input parameter which is representing origin scheme were 0 is imperial and 1 is metric
     * @return Return string which represents temperature in defined scheme.
     */

    public static String toDegrees(Context context, int itemValue, int unitsType) {

        StringBuilder stringBuilder = new StringBuilder();

        // The input is always in Fahrenheit. Any unitsType other than 0 is treated as metric, not
        // only 1.
        if (unitsType == 0) {

            stringBuilder.append(String.valueOf(itemValue));
            stringBuilder.append(context.getResources().getString(R.string.wdt_degrees));

        } else {

            // The converted value is rounded to a whole number, so no decimals appear.
            stringBuilder.append((String.valueOf(Math.round(UnitsConvertor.convertFahrenheitToCelsius(itemValue)))));
            stringBuilder.append(context.getResources().getString(R.string.wdt_degrees));
        }
        return stringBuilder.toString();
    }

    /**
     * Converts mph (miles per hour) into  - kph (kilometers per hour) if the required scheme is metric
     *
     * @param itemValue Input parameter which is mph units.
     * @param unitsType Input parameter which is representing origin scheme were 0 is imperial and 1 is metric
     * @return Return string which represents speed in defined scheme.
     */

    public static String toSpeed(Context context, int itemValue, int unitsType) {

        StringBuilder stringBuilder = new StringBuilder();

        // 0 shows mph unchanged; any other value shows the converted kph value exactly as the
        // convertor returns it.
        if (unitsType == 0) {

            stringBuilder.append(String.valueOf(itemValue));
            stringBuilder.append(SPACE);
            stringBuilder.append(context.getResources().getString(R.string.wdt_mph));
        } else {

            stringBuilder.append(String.valueOf(UnitsConvertor.convertMPHToKPH(itemValue)));
            stringBuilder.append(SPACE);
            stringBuilder.append(context.getResources().getString(R.string.wdt_kph));
        }
        return stringBuilder.toString();
    }

    /**
     * Converts in (inches) into  - millibars (mbar) if the required scheme is metric
     *
     * @param itemValue Input parameter which is inches units.
     * @param unitsType Input parameter which is representing origin scheme were 0 is imperial and 1 is metric
     * @return Return string which represents pressure in defined scheme.
     */

    public static String toPressure(Context context, double itemValue, int unitsType) {

        StringBuilder stringBuilder = new StringBuilder();

        if (unitsType == 0) {

            // Appended as a double, so 29.92 prints "29.92" and 30 prints "30.0".
            stringBuilder.append(itemValue);
            stringBuilder.append(SPACE);
            stringBuilder.append(context.getResources().getString(R.string.wdt_in));
        } else {

            // Narrowed to float before the conversion.
            stringBuilder.append(UnitsConvertor.convertInchesToMillibars((float) itemValue));
            stringBuilder.append(SPACE);
            stringBuilder.append(context.getResources().getString(R.string.wdt_mbar));
        }
        return stringBuilder.toString();
    }
}
