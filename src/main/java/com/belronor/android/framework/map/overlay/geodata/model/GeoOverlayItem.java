package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;

/** One drawn object of a geodata overlay: where it is, how it is drawn, what its callout says. */
public interface GeoOverlayItem extends Parcelable {

    GeoObject getGeoObject();

    /** The text of the item's callout row. */
    String getDescription(Context context);

    /** The item's marker icon, 0 when it has none. */
    int getIconResId();

    boolean supportsCallout();

    boolean isPolygonOverlayItem();

    PolygonGeoOverlayItem asPolygonOverlayItem();

    boolean isInRegion(LatLngBounds region, WSIMapProjection mapProjection, int zoom);

    boolean isTouched(LatLng point, LatLngBounds touchRegion, WSIMapProjection mapProjection, int zoom);

    double squaredDistanceTo(LatLng point);

    void draw(int zoom, WSIMapProjection mapProjection, RenderOverlayTaskCallback renderOverlayTaskCallback,
            Canvas canvas, double bitmapToScreenPixelsScaleFactor);
}
