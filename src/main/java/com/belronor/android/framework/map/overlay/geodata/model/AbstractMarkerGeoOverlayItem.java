package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.utils.UnitsConvertor;

/** A geodata item drawn as its icon at the object's position. */
abstract class AbstractMarkerGeoOverlayItem extends AbstractGeoOverlayItem {

    private static final float DEFAULT_MARKER_SIZE_DP = 24f;

    private Drawable mMarker;
    private float mDrawnRadius;

    AbstractMarkerGeoOverlayItem(MarkerGeoObject geoObject, WSIMapSettingsManager mapSettingsManager,
            Resources resources) {
        super(geoObject, mapSettingsManager, resources);
    }

    protected AbstractMarkerGeoOverlayItem(Parcel source) {
        super(source);
    }

    @Override
    protected void intialize() {
        int icon = getIconResId();
        mMarker = icon != 0 && mResources != null ? mResources.getDrawable(icon) : null;
    }

    private LatLng getPosition() {
        return getGeoObject().asMarkerGeoObject().getPosition();
    }

    @Override
    public boolean supportsCallout() {
        return true;
    }

    @Override
    public boolean isInRegion(LatLngBounds region, WSIMapProjection mapProjection, int zoom) {
        return region != null && region.contains(getPosition());
    }

    @Override
    public double squaredDistanceTo(LatLng point) {
        double dLat = point.latitude - getPosition().latitude;
        double dLng = point.longitude - getPosition().longitude;
        return dLat * dLat + dLng * dLng;
    }

    /** The radius the marker was last drawn with (0 before it is drawn). */
    protected float getMarkerRadius() {
        return mDrawnRadius;
    }

    /** Half the larger side of the drawable (the item's marker when null); a default size when it has none. */
    protected float getMarkerDrawableRadius(Drawable drawable) {
        Drawable marker = drawable != null ? drawable : mMarker;
        int size = marker != null ? Math.max(marker.getIntrinsicWidth(), marker.getIntrinsicHeight()) : -1;
        return (size > 0 ? size : UnitsConvertor.convertDipToPx(DEFAULT_MARKER_SIZE_DP)) / 2f;
    }

    @Override
    public void draw(int zoom, WSIMapProjection mapProjection, RenderOverlayTaskCallback renderOverlayTaskCallback,
            Canvas canvas, double bitmapToScreenPixelsScaleFactor) {
        if (mMarker == null || renderOverlayTaskCallback.isCanceled() || mapProjection.isReleased()) {
            return;
        }
        PointF point = POINT_F_INSTANCES_POOL.takeInstance();
        try {
            mapProjection.toOnScreenCoordinates(getPosition(), point);
            float radius = getMarkerDrawableRadius(null);
            double x = point.x * bitmapToScreenPixelsScaleFactor;
            double y = point.y * bitmapToScreenPixelsScaleFactor;
            double r = radius * bitmapToScreenPixelsScaleFactor;
            mMarker.setBounds((int) (x - r), (int) (y - r), (int) (x + r), (int) (y + r));
            mMarker.draw(canvas);
            mDrawnRadius = radius;
        } finally {
            POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(point);
        }
    }
}
