package com.belronor.android.framework.map.settings.geodata;

import android.graphics.Color;

/**
 * The styles of the geodata polygons: watches, warnings, advisories and statements by their significance letter
 * (A, W, Y, S), and the coastal marine zones.
 */
public class WSIMapGeoDataOverlaySettings {

    private static final float OUTLINE_THICKNESS = 2f;

    public PolygonOverlayStyle getWatchWarningStyle(String significance) {
        int color;
        if ("W".equals(significance)) {
            color = Color.RED;
        } else if ("A".equals(significance)) {
            color = Color.YELLOW;
        } else if ("Y".equals(significance)) {
            color = Color.rgb(255, 165, 0);
        } else {
            color = Color.rgb(192, 192, 192);
        }
        return new PolygonOverlayStyle(Color.argb(96, Color.red(color), Color.green(color), Color.blue(color)),
                color, OUTLINE_THICKNESS, true, true);
    }

    public PolygonOverlayStyle getCoastalStyle() {
        return new PolygonOverlayStyle(Color.argb(96, 0, 96, 192), Color.rgb(0, 96, 192), OUTLINE_THICKNESS, true,
                true);
    }
}
