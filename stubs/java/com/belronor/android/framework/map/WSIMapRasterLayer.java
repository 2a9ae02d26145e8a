/* Stand-in for the WSI map framework's WSIMapRasterLayer: a weather layer of the framework's catalogue. */
package com.belronor.android.framework.map;

public final class WSIMapRasterLayer {

    private final String name;
    private final boolean future;

    WSIMapRasterLayer(String name, boolean future) {
        this.name = name;
        this.future = future;
    }

    public String getName() {
        return name;
    }

    public boolean supportsTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode mode) {
        return mode == WSIMapRasterLayerTimeDisplayMode.PAST || future;
    }

    /** The stand-in draws no layer, so it has no legend image. */
    public boolean hasLegend() {
        return false;
    }

    public int getLegendResId() {
        return 0;
    }
}
