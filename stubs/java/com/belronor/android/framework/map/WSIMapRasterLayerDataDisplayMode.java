/* Stand-in for the WSI map framework's WSIMapRasterLayerDataDisplayMode: the latest frame only, or the frames looped. */
package com.belronor.android.framework.map;

public enum WSIMapRasterLayerDataDisplayMode {
    STATIC,
    LOOPING
}
