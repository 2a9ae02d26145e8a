package com.garrotor.advert;

import android.content.Context;

/**
 * The size of an inline ad (dp). The order is that of the XML attribute {@code ad_size}.
 */
public enum AdSize {
    BANNER(320, 50),
    TABLET_BANNER(728, 90),
    MEDIUM_RECTANGLE(300, 250);

    private final int width;
    private final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The values the XML attribute {@code ad_size} takes, in the order of this enum. */
    public static String[] attributeValues() {
        String[] values = new String[values().length];
        for (AdSize size : values()) {
            values[size.ordinal()] = size.name().toLowerCase(java.util.Locale.US);
        }
        return values;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return com.garrotor.advert.internal.Utils.pixFromDip(context, width);
    }

    public int getHeightInPixels(Context context) {
        return com.garrotor.advert.internal.Utils.pixFromDip(context, height);
    }

    /** The size as the ad server reads it, e.g. "320x50". */
    public String getAdRequestValue() {
        return width + "x" + height;
    }
}
