/* Stand-in for the WSI map framework's view delegate: told of frame, mode and overlay changes and callouts. */
package com.belronor.android.framework.map;

import android.view.View;

public interface WSIMapViewDelegate {

    void onActiveRasterLayerTilesFrameChanged(int index, int orderingCollectionSize, long timestamp);

    void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode dataDisplayMode);

    void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode timeDisplayMode);

    void onActiveRasterLayerTilesUpdateFailed();

    void onGeoOverlayUpdated(WSIMapGeoOverlay geoOverlay);

    void onGeoOverlayUpdateFailed(WSIMapGeoOverlay geoOverlay);

    boolean onShowGeoCalloutView(View view);

    void onDismissGeoCalloutView();
}
