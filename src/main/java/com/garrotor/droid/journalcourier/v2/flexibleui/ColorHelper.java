/*
 * Converts color text from style data into Android ARGB ints and back. getColor is the entry
 * point. It lower-cases the input and routes it by form: hex strings go through
 * getAndroidColorString and then Color.parseColor, rgba() text goes through
 * argbFromIOSSpecificValue, a few names map to fixed values, and anything else goes to
 * Color.parseColor. All methods are static and share no state, and parse failures are logged and
 * turned into a fallback color instead of being thrown.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.graphics.Color;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.common.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorHelper {

    /**
     * These names are matched before the Color.parseColor fallback, and getColor maps each one to
     * a fixed value.
     */
    private static final String ORANGE = "orange";
    private static final String BROWN = "brown";
    private static final String MAGENT = "magent";
    private static final String GRAY = "gray";
    private static final String CLEAR = "clear";


    /**
     * Returns the color
     *
     * @param colorStr the color to be parsed
     * @return the parsed color or transparent if parsing fails
     */
    public static int getColor(String colorStr) {
        return getColor(colorStr, Color.TRANSPARENT);
    }

    /**
     * Returns the color as an int value
     *
     * @param colorStr     the color to be parsed
     * @param defaultColor the default color to return if parsing fails
     * @return the int version of the color
     */
    public static int getColor(String colorStr, int defaultColor) {
        // Null or empty input returns the fallback without logging.
        if (TextUtils.isEmpty(colorStr)) {
            return defaultColor;
        }
        // Lower-casing makes name matching case-insensitive, and the '#' and 'rgba' prefixes are
        // then matched in lower case.
        String lowerStyle = colorStr.toLowerCase();
        if (lowerStyle.startsWith("#")) {
            String color;
            int colorRet;
            try {
                // Reorders the hex text into #AARRGGBB, and a length it cannot handle throws,
                // which returns the fallback.
                color = getAndroidColorString(lowerStyle);
                // Preset to the fallback so that a parseColor failure below returns it.
                colorRet = defaultColor;
            } catch (IllegalArgumentException iae) {
                Logger.logWarning(iae.getMessage());
                return defaultColor;
            }

            try {
                colorRet = Color.parseColor(color);
            } catch (IllegalArgumentException iae) {
                Logger.logWarning("ColorHelper - getColor: " + iae.getMessage());
            }
            return colorRet;
        } else if (lowerStyle.startsWith("rgba")) {
            // On a failed parse this branch returns 0 (transparent), not defaultColor.
            return argbFromIOSSpecificValue(lowerStyle);
        } else if (lowerStyle.equals(ORANGE)) {
            return 0xFFFF7F00;
        } else if (lowerStyle.equals(BROWN)) {
            return 0xFF996633;
        } else if (lowerStyle.equals(MAGENT)) {
            // 'magent' is looked up as the platform name magenta.
            return Color.parseColor("magenta");
        } else if (lowerStyle.equals(GRAY)) {
            return 0xFF808080;
        } else if (lowerStyle.equals(CLEAR)) {
            // 'clear' is fully transparent black.
            return 0x00000000;
        } else {
            try {
                // Other names go to the platform's named-color table, and an unknown name is
                // logged and falls through to the fallback.
                return Color.parseColor(lowerStyle);
            } catch (IllegalArgumentException iae) {
                Logger.logWarning("ColorHelper - getColor: " + iae.getMessage());
            }
        }
        return defaultColor;
    }

    /**
     * returns Android compatible string
     * the string is in format #AARRGGBB
     * * @param colorStr - the original color string
     *
     * @return String
     * @throws IllegalArgumentException - thrown if colorStr does not have a supported format
     */
    public static String getAndroidColorString(String colorStr) throws IllegalArgumentException {
        String alpha = "";
        // Assumes the first character is '#' and discards it without checking.
        String color = colorStr.substring(1);
        String valR, valG, valB;
        final int length = color.length();
        if (length < 3 && length == 4) {
            throw new IllegalArgumentException("Wrong color format: " + colorStr);
        }
        if (length <= 6) {
            // Three digits expand by doubling each one, so 'f80' becomes 'ff8800'.
            if (length == 3) {
                valR = color.substring(0, 1);
                valG = color.substring(1, 2);
                valB = color.substring(2);
                color = valR + valR + valG + valG + valB + valB;
            } else if (length == 5) {
                valR = color.substring(0, 2);
                valG = color.substring(2, 4);
                valB = color.substring(4);
                color = valR + valG + valB + valB;
            } else if (length != 6) {
                throw new IllegalArgumentException("Wrong color format: " + colorStr);
            }
            // Inputs of six digits or fewer carry no alpha, so the result is opaque.
            alpha = "FF";
        } else {
            // Longer input holds alpha at the end. For example, 'ff000080' gives alpha '80' and
            // color 'ff0000', which returns '#80ff0000'.
            if (length == 8) {
                alpha = color.substring(color.length() - 2);
            } else if (length == 7) {
                alpha = color.substring(color.length() - 1);
                alpha += alpha;
            } else {
                // Nine or more digits are treated as opaque, and only the first six are kept.
                alpha = "FF";
            }
            color = color.substring(0, 6);
        }
        return new StringBuilder("#").append(alpha).append(color).toString();
    }

    /**
     * Same as the two-argument form, with transparent as the fallback.
     */
    public static int rgbaToArgb(String value) {
        return rgbaToArgb(value, Color.TRANSPARENT);
    }

    public static int rgbaToArgb(String value, int defaultValue) {
        try {
            // Reads RRGGBBAA hex and moves the last byte to the top, so 'FF000080' gives
            // 0x80FF0000. The int cast keeps only the low 32 bits, so the left-shifted value adds
            // just the alpha byte. Null or non-hex text returns defaultValue.
            long argb = Long.parseLong(value, 16);
            return (int) ((argb << 24) | ((argb >> 8) & 0x00FFFFFF));
        } catch (NumberFormatException e) {
            //NOP
        }
        return defaultValue;
    }

    /**
     * Reads four numbers, separated by commas or spaces, as red, green, blue and alpha fractions
     * from 0 to 1. Each is scaled by 255 and truncated, so 'rgba(1, 0.5, 0, 1)' gives R 255, G
     * 127, B 0, A 255, which is 0xFFFF7F00. All four are parsed before any bits are set, so no
     * match or any parse failure returns 0.
     */
    public static int argbFromIOSSpecificValue(String value) { //rgba is what iOS has
        int ret = 0;
        String pattern = "(\\d+(?:[.]\\d+)?)[, ]+(\\d+(?:[.]\\d+)?)[, ]+(\\d+(?:[.]\\d+)?)[, ]+(\\d+(?:[.]\\d+)?)";
        Pattern ptr = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = ptr.matcher(value);
        if (matcher.find()) {
            int groups = matcher.groupCount();
            if (groups != 4) {
                Logger.logWarning("Error occurred while parsing CSS: invalid rgba() value");
                return 0;
            }
            try {
                int valA = calculateColorIntValue(matcher.group(4));
                int valR = calculateColorIntValue(matcher.group(1));
                int valG = calculateColorIntValue(matcher.group(2));
                int valB = calculateColorIntValue(matcher.group(3));

                ret = valA<<24; //A
                ret|=valR<<16; //R
                ret|=valG<<8; //G
                ret|=valB; //B
            } catch (NumberFormatException nfe) {
                Logger.logWarning("Error occurred while parsing CSS: invalid rgba() value: " + nfe.getMessage());
            }
        }
        return ret;
    }

    /**
     * Truncates toward zero, so 0.5 becomes 127, not 128.
     */
    private static int calculateColorIntValue(String value) throws NumberFormatException {
        float fVal = Float.parseFloat(value);
        return (int) (fVal * 255);
    }

    /**
     * Drops alpha and prints six upper-case hex digits, so 0x80FF7F00 gives '#FF7F00'.
     */
    public static String getCssColorString(int value) {
        return String.format("#%06X", (0xFFFFFF & value));
    }

    /**
     * Inverts red, green and blue and keeps alpha, so 0xFF336699 gives 0xFFCC9966.
     */
    public static int getOpositeColor(int color)
    {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int b = Color.blue(color);
        int g = Color.green(color);

        // Masking with 0xff keeps the inverted value in the 0 to 255 channel range, because ~0x33
        // alone is negative.
        r = ~r & 0xff;
        b = ~b & 0xff;
        g = ~g & 0xff;

        return Color.argb(a, r, g, b);
    }

}
