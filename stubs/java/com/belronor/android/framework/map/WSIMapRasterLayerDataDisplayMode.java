/* Stand-in for the WSI map framework's raster data modes: the latest frame only, or the frames looping. */
package com.belronor.android.framework.map;

public enum WSIMapRasterLayerDataDisplayMode {
    STATIC,
    LOOPING
}
