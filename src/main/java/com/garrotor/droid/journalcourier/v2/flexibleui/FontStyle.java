/*
 * Maps a style keyword to the matching Typeface style constant.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.graphics.Typeface;

public class FontStyle {

    public static final String NORMAL = "normal";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String BOLD_ITALIC = "bold_italic";

    private int value;

    /**
     * Matching is exact and case-sensitive, and 'bold_italic' uses an underscore. Null or unknown
     * values become Typeface.NORMAL.
     */
    public FontStyle(String decorationValue) {
        if (NORMAL.equals(decorationValue)) {
            value = Typeface.NORMAL;
        } else if (BOLD.equals(decorationValue)) {
            value = Typeface.BOLD;
        } else if (ITALIC.equals(decorationValue)) {
            value = Typeface.ITALIC;
        } else if (BOLD_ITALIC.equals(decorationValue)) {
            value = Typeface.BOLD_ITALIC;
        } else  {
            value = Typeface.NORMAL;
        }
    }

    public int getValue() {
        return value;
    }
}
