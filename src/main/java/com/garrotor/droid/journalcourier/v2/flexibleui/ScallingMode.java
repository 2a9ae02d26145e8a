/*
 * Ties three CSS-style scaling keywords to ImageView scale types, each constant resolving its
 * ScaleType through CssParserHelper when the enum initializes. mode() returns the constant for a
 * keyword and falls back to CENTER_CROP for unknown or null names.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.widget.ImageView;

public enum ScallingMode {
    FIT_XY("scale-to-fill"), FIT_CENTER("scale-aspect-fit"), CENTER_CROP("scale-aspect-fill");

    private String name;
    private ImageView.ScaleType value;
    
    ScallingMode(String name) {
        this.name = name;
        value = CssParserHelper.getScaleTypeFromString(name);
    }
    
    public ImageView.ScaleType getValue () {
        return value;
    }

    public String getName () {
        return name;
    }
    
    public static ScallingMode mode(String name) {
        ScallingMode result = CENTER_CROP;
        
        if ("scale-to-fill".equals(name)) {
            result = FIT_XY;
        } else if ("scale-aspect-fit".equals(name)) {
            result = FIT_CENTER;
        } else if ("scale-aspect-fill".equals(name)) {
            result = CENTER_CROP;
        }
        
        return result;
    }

}
