package com.belronor.android.framework.utils;

/** Value parsing and map scale helpers. */
public final class ServiceUtils {

    private static final double EQUATOR_KM = 40075.016686;
    private static final int TILE_SIZE_DP = 256;

    private ServiceUtils() {
    }

    /** The number in the text, or NaN when there is none. */
    public static float getFloatValue(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException e) {
            return Float.NaN;
        }
    }

    /** Screen pixels a kilometre takes at the equator at this zoom level. */
    public static double getPixelsPerKm(int zoom) {
        return UnitsConvertor.convertDipToPx(TILE_SIZE_DP) * Math.pow(2, zoom) / EQUATOR_KM;
    }
}
