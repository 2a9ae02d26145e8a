/*
 * Base for map overlay items backed by a polygon geo object: it answers hit tests against a
 * viewport or touch area, draws the shape onto a canvas, and carries a polygon style through a
 * Parcel. The style comes either from a subclass hook applied to the geo data overlay settings in
 * intialize or from the Parcel, and draw reads its fill and outline flags and colours. Drawing
 * takes a Path, Paint and PointF from shared pools, projects each outline point to screen pixels
 * and shifts points across the map's horizontal wrap. It returns all three objects to the pools
 * however it exits. The render task callback is checked repeatedly, so a cancelled render stops
 * between points and between fill and outline.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.geodata.PolygonOverlayStyle;
import com.belronor.android.framework.map.settings.geodata.WSIMapGeoDataOverlaySettings;

import java.util.List;

abstract class AbstractPolygonGeoOverlayItem extends AbstractGeoOverlayItem
                                             implements PolygonGeoOverlayItem {

    /**
     * Null until intialize or the Parcel constructor sets it; getStyle and draw both depend on it
     * being set.
     */
    private PolygonOverlayStyle mPolygonStyle;

    AbstractPolygonGeoOverlayItem(PolygonGeoObject polygonGeoObject, WSIMapSettingsManager mapSettingsManager,
            Resources resources) {
        super(polygonGeoObject, mapSettingsManager, resources);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belronor.android.framework.map.overlay.geodata.model.AbstractGeoOverlayItem
     * #supportsCallout()
     */
    @Override
    public boolean supportsCallout() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belronor.android.framework.map.overlay.AbstractOverlayItem#isInRegion(
     * com.google.android.gms.maps.model.LatLngBounds,
     * com.belronor.android.framework.map.overlay.WSIMapProjection, int)
     */
    @Override
    public boolean isInRegion(LatLngBounds region, WSIMapProjection mapProjection,
            int zoom) {
        // A null region gives false.
        boolean inRegion = false;
        if (region != null) {
            // Return true if one or more polygon points is in the region
            for (LatLng point : getGeoObject().asPolygonGeoObject()
                    .getOutlinePoints()) {
                if (region.contains(point)) {
                    inRegion = true;
                    break;
                }
            }

            if (!inRegion) {
                // Otherwise check whether the polygon bounds contain any corner of the region
                LatLng northWest = new LatLng(region.northeast.latitude, region.southwest.longitude);
                LatLng southEast = new LatLng(region.southwest.latitude, region.northeast.longitude);

                // This is the polygon's bounding box, so it catches a region lying wholly inside
                // the polygon with no outline vertex in it, such as a zoomed-in view in the middle
                // of a large warning area.
                LatLngBounds polygonBounds = getGeoObject().asPolygonGeoObject().getBounds();
                inRegion = polygonBounds.contains(region.northeast)
                        || polygonBounds.contains(region.southwest)
                        || polygonBounds.contains(northWest)
                        || polygonBounds.contains(southEast);
            }
        }
        return inRegion;
    }

    @Override
    public boolean isTouched(LatLng point, LatLngBounds touchRegion,
            WSIMapProjection mapProjection, int zoom) {
        // A touch counts if the touch area passes the region test or the touched point itself lies
        // in the polygon's bounding box, which covers taps inside the shape far from any vertex.
        return isInRegion(touchRegion, mapProjection, zoom)
                || getGeoObject().asPolygonGeoObject()
                        .getBounds().contains(point);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belronor.android.framework.map.overlay.AbstractOverlayItem#squaredDistanceTo
     * (com.google.android.gms.maps.model.LatLng)
     */
    @Override
    public double squaredDistanceTo(LatLng point) {
        // Infinity is never smaller than a finite distance, so a polygon never wins a
        // nearest-distance comparison.
        return Double.POSITIVE_INFINITY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belronor.android.framework.map.overlay.AbstractOverlayItem#
     * isPolygonOverlayItem()
     */
    @Override
    public boolean isPolygonOverlayItem() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belronor.android.framework.map.overlay.AbstractOverlayItem#
     * asPolygonOverlayItem()
     */
    @Override
    public PolygonGeoOverlayItem asPolygonOverlayItem() {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belronor.android.framework.map.overlay.geodata.model.PolygonGeoOverlayItem
     * #getStyle()
     */
    @Override
    public PolygonOverlayStyle getStyle() {
        return mPolygonStyle;
    }

    @Override
    public void draw(int zoom, WSIMapProjection mapProjection, RenderOverlayTaskCallback renderOverlayTaskCallback,
            Canvas canvas, double bitmapToScreenPixelsScaleFactor) {
        // The pooled objects are taken before the try so that the finally block returns them on
        // every path, including each early return.
        final Path polygonPath = PATH_INSTANCES_POOL.takeInstance();
        final Paint polygonPaint = PAINT_INSTANCES_POOL.takeInstance();

        polygonPaint.setAntiAlias(true);
        polygonPaint.setDither(true);
        polygonPaint.setStrokeCap(Paint.Cap.ROUND);
        // Clears any colour filter on the Paint so the fill and outline show the style colours
        // unchanged.
        polygonPaint.setColorFilter(null);

        PointF point = POINT_F_INSTANCES_POOL.takeInstance();

        try {
            if (renderOverlayTaskCallback.isCanceled()) {
                return;
            }

            if (mapProjection.isReleased()) {
                return;
            }

            final PolygonGeoObject polygonGeoObject = getGeoObject().asPolygonGeoObject();

            if (polygonGeoObject == null) {
                return;
            }

            List<LatLng> polygonPoints = polygonGeoObject.getOutlinePoints();
            if (polygonPoints != null) {
                boolean isFirstPoint = true;
                point.x = 0; //x-coordinate is unused at the beginning, but is required in the loop, so add this initialization
                // The width in pixels of one full world copy along x, used below to detect a jump
                // across the map's wrap.
                double mapSizeInPixels = mapProjection.getGlobalXAxisSizeInPixels();
                for (LatLng polygonPoint : polygonPoints) {
                    if(renderOverlayTaskCallback.isCanceled()) {
                        return;
                    }
                    float preX = point.x;
                    mapProjection.toOnScreenCoordinates(polygonPoint, point);
                    if (isFirstPoint) {
                        isFirstPoint = false;
                        // Coordinates are multiplied by bitmapToScreenPixelsScaleFactor to map
                        // them into the canvas's pixel space; the first point opens the path.
                        polygonPath.moveTo((float) (point.x * bitmapToScreenPixelsScaleFactor), (float) (point.y * bitmapToScreenPixelsScaleFactor));
                    } else {
                        // An x jump of more than 90% of the world width between neighbouring
                        // points is treated as crossing the wrap, and the point is moved by whole
                        // world widths toward the previous one. For example, with a width of 1000,
                        // preX 950 and a new x of 30 give diff 920, which is over the limit of
                        // 900, so x becomes 1030 and the edge runs off the right side instead of
                        // across the whole view.
                        float diff = Math.abs(point.x - preX);
                        int mapSizeInPixelsClipped = (int) (0.9 * mapSizeInPixels);
                        if(diff > mapSizeInPixelsClipped) {
                            while (diff > mapSizeInPixelsClipped) {
                                point.x += point.x > preX ? -mapSizeInPixels : mapSizeInPixels;
                                diff = diff - mapSizeInPixelsClipped;
                            }
                        }
                        polygonPath.lineTo((float) (point.x * bitmapToScreenPixelsScaleFactor), (float) (point.y * bitmapToScreenPixelsScaleFactor));
                    }
                }

                if(renderOverlayTaskCallback.isCanceled()) {
                    return;
                }

                // The fill is drawn before the outline so the stroke sits on top; both use the
                // same path and the one pooled Paint, restyled between the two draws.
                if (mPolygonStyle.drawFilled) {
                    polygonPaint.setStyle(Paint.Style.FILL);
                    polygonPaint.setColor(mPolygonStyle.fillColor);
                    canvas.drawPath(polygonPath, polygonPaint);
                }

                if(renderOverlayTaskCallback.isCanceled()) {
                    return;
                }

                if (mPolygonStyle.drawOutlined) {
                    polygonPaint.setStyle(Paint.Style.STROKE);
                    polygonPaint.setColor(mPolygonStyle.outlineColor);
                    // The outline thickness is scaled by the same factor as the coordinates, so it
                    // keeps its size relative to the shape.
                    polygonPaint.setStrokeWidth((float) (mPolygonStyle.outlineThickness * bitmapToScreenPixelsScaleFactor));
                    canvas.drawPath(polygonPath, polygonPaint);
                }
            }
        } finally {
            PATH_INSTANCES_POOL.notifyInstanceNotInUse(polygonPath);
            PAINT_INSTANCES_POOL.notifyInstanceNotInUse(polygonPaint);
            POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(point);
        }
    }

    @Override
    protected void intialize() {
        // The subclass decides which style from the geo data overlay settings applies to its kind
        // of polygon.
        mPolygonStyle = getPolygonStyle(mMapSettingsManager.getSettings(WSIMapGeoDataOverlaySettings.class));
    }

    protected abstract PolygonOverlayStyle getPolygonStyle(WSIMapGeoDataOverlaySettings settings);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belronor.android.framework.map.overlay.geodata.model.AbstractGeoOverlayItem
     * #writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The style is written after the superclass data, and the Parcel constructor reads in the
        // same order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mPolygonStyle, flags);
    }

    /**
     * Reconstruct from Parcel
     */
    protected AbstractPolygonGeoOverlayItem(Parcel source) {
        super(source);
        // Uses this class's loader so the style type can be unparcelled.
        mPolygonStyle = source.readParcelable(getClass().getClassLoader());
    }
}
