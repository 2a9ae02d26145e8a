/* Stand-in for the WSI map framework's raster layer: its name, legend and the time modes it has data for. */
package com.belronor.android.framework.map;

import java.util.Arrays;
import java.util.List;

public class WSIMapRasterLayer {

    private final String name;
    private final int legendResId;
    private final List<WSIMapRasterLayerTimeDisplayMode> timeDisplayModes;

    public WSIMapRasterLayer(String name, int legendResId, WSIMapRasterLayerTimeDisplayMode... timeDisplayModes) {
        this.name = name;
        this.legendResId = legendResId;
        this.timeDisplayModes = Arrays.asList(timeDisplayModes);
    }

    public String getName() {
        return name;
    }

    public boolean hasLegend() {
        return legendResId != 0;
    }

    public int getLegendResId() {
        return legendResId;
    }

    public boolean supportsTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) {
        return timeDisplayModes.contains(mode);
    }
}
