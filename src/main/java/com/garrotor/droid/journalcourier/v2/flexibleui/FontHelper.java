/*
 * Loads typefaces from the app's assets under 'fonts/' and caches them by name for the life of the
 * helper instance. createFont first checks the names that already failed, then the cache, and only
 * then reads the asset. A failed load is recorded, so later calls for that name return null at
 * once.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.graphics.Typeface;

import com.garrotor.droid.journalcourier.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class FontHelper {
    private static final String ROBOTO = "sans-serif"; // Default, Roboto regular
    private static final String ROBOTO_CONDENSED = "sans-serif-condensed"; //Roboto Condensed
    private static final String ROBOTO_LIGHT_ = "sans-serif-light"; //Roboto Light
    private static final String ROBOTO_THIN = "sans-serif-thin"; //Roboto Thin
    private static final String ROBOTO_MEDIUM = "sans-serif-medium"; //Roboto Medium

    private HashMap<String, Typeface> fonts;

    private ArrayList<String> failedFonts;


    public FontHelper() {
    }

    /**
     * Both collections are created lazily on the first call, so a new helper starts empty.
     */
    public Typeface createFont(String fontName, Context context) {
        if (failedFonts == null) {
            failedFonts = new ArrayList<String>();
        } else if (failedFonts.contains(fontName)) {
            return null;
        }
        Typeface typeface = null;

        if (fonts == null) {
            fonts = new HashMap<String, Typeface>();
        } else {
            typeface = fonts.get(fontName);
        }
        if (typeface == null) {
            try {
                // Needs a non-null context, and a missing or unreadable asset throws a runtime
                // exception that is caught below.
                typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontName));
                if (typeface != null) {
                    fonts.put(fontName, typeface);
                }
            } catch (RuntimeException e) {
                failedFonts.add(fontName);
                Logger.logWarning("FontHelper: Invalid font or font does not exists !!!");
            }
        }

        return typeface;
    }
}
