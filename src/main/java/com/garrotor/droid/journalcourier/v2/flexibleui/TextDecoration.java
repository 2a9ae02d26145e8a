/*
 * Keeps a text-decoration value as given and maps exactly "underline" to TextPaint's underline
 * flag; any other value, null included, leaves getValue at 0.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.text.TextPaint;

public class TextDecoration {
    private static final String UNDERLINE = "underline";
    private int value;
    private String strValue;
    
    public TextDecoration(String textDecoration) {
        strValue = textDecoration;
        
        if (UNDERLINE.equals(textDecoration)) {
            value = TextPaint.UNDERLINE_TEXT_FLAG;
        }
    }
    
    public int getValue () {
        return value;
    }
    
    public String getStringValue() {
        return strValue;
    }
}
