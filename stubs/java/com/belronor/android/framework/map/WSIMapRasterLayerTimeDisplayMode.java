/* Stand-in for the WSI map framework's WSIMapRasterLayerTimeDisplayMode: observed frames, or forecast frames too. */
package com.belronor.android.framework.map;

public enum WSIMapRasterLayerTimeDisplayMode {
    PAST,
    FUTURE
}
