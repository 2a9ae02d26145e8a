package com.belronor.android.framework.utils;

import android.content.Context;
import android.graphics.Color;

/** Colour arithmetic and resource look-ups by name. */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The colour with the given alpha (0-255). */
    public static int applyAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /** The opaque colour seen when {@code top} is laid over {@code bottom}. */
    public static int blendColors(int top, int bottom) {
        float a = Color.alpha(top) / 255f;
        return Color.rgb(Math.round(Color.red(top) * a + Color.red(bottom) * (1 - a)),
                Math.round(Color.green(top) * a + Color.green(bottom) * (1 - a)),
                Math.round(Color.blue(top) * a + Color.blue(bottom) * (1 - a)));
    }

    /** Black on light backgrounds, white on dark ones. */
    public static int getTextColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The app's string of that name, or null when there is none. */
    public static String getString(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }
}
