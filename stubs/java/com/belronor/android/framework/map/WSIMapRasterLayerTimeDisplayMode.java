/* Stand-in for the WSI map framework's raster time modes: observed (past) or forecast (future) frames. */
package com.belronor.android.framework.map;

public enum WSIMapRasterLayerTimeDisplayMode {
    PAST,
    FUTURE
}
