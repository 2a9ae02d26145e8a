/*
 * Base for map overlay items backed by a polyline geo object, which answer region tests from their
 * vertices and draw as a single stroked path. Line width and colour are captured from subclass
 * hooks in intialize or read back from a Parcel, and draw uses them to configure a pooled Paint.
 * Drawing projects each point to screen pixels, moves points across the map's horizontal wrap in
 * the same way as polygon items, and returns the pooled Path, Paint and PointF in a finally block.
 * The render callback is checked before any work, at every point and again before the final draw.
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

import java.util.List;

abstract class AbstractPolylineGeoOverlayItem extends AbstractGeoOverlayItem {

    /**
     * Set together with mLineColor in intialize or the Parcel constructor; draw multiplies it by
     * the bitmap-to-screen factor.
     */
    private float mLineWidth;
    private int mLineColor;

    AbstractPolylineGeoOverlayItem(PolylineGeoObject polylineGeoObject, WSIMapSettingsManager mapSettingsManager,
            Resources resources) {
        super(polylineGeoObject, mapSettingsManager, resources);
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
        // Only vertices are tested: a null region gives false, and so does a segment that crosses
        // the region with both ends outside it.
        boolean inRegion = false;
        if (region != null) {
            // Return true if at least one polyline point is in the region
            for (LatLng point : getGeoObject().asPolylineGeoObject()
                    .getPoints()) {
                if (region.contains(point)) {
                    inRegion = true;
                    break;
                }
            }
        }
        return inRegion;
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
        // Infinity is never smaller than a finite distance, so a polyline never wins a
        // nearest-distance comparison.
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public void draw(int zoom, WSIMapProjection mapProjection, RenderOverlayTaskCallback renderOverlayTaskCallback,
            Canvas canvas, double bitmapToScreenPixelsScaleFactor) {

        final Path polylinePath = PATH_INSTANCES_POOL.takeInstance();
        final Paint polylinePaint = PAINT_INSTANCES_POOL.takeInstance();

        polylinePaint.setAntiAlias(true);
        polylinePaint.setDither(true);
        polylinePaint.setStrokeCap(Paint.Cap.ROUND);
        // The whole polyline is one stroke, so the Paint is fully configured once before the path
        // is built.
        polylinePaint.setStyle(Paint.Style.STROKE);
        polylinePaint.setStrokeWidth((float) (mLineWidth * bitmapToScreenPixelsScaleFactor));
        polylinePaint.setColor(mLineColor);
        PointF point = POINT_F_INSTANCES_POOL.takeInstance();

        try {
            if (renderOverlayTaskCallback.isCanceled()) {
                return;
            }

            if (mapProjection.isReleased()) {
                return;
            }

            boolean isFirstPoint = true;
            point.x = 0; //x-coordinate is unused at the beginning, but is required in the loop, so add this initialization
            List<LatLng> polylinePoints = getGeoObject().asPolylineGeoObject().getPoints();

            // The width in pixels of one full world copy along x, used to detect a jump across the
            // map's wrap.
            double mapSizeInPixels = mapProjection.getGlobalXAxisSizeInPixels();
            for (LatLng polylinePoint : polylinePoints) {
                if(renderOverlayTaskCallback.isCanceled()) {
                    return;
                }
                float preX = point.x;
                mapProjection.toOnScreenCoordinates(polylinePoint, point);
                if (isFirstPoint) {
                    isFirstPoint = false;
                    polylinePath.moveTo((float) (point.x * bitmapToScreenPixelsScaleFactor), (float) (point.y * bitmapToScreenPixelsScaleFactor));
                } else {
                    // Uses the same wrap rule as polygons. For example, with a world width of
                    // 1000, preX 20 and a new x of 980 give diff 960, which is over 900; since x
                    // is greater than preX it moves to -20, so the segment leaves the left edge
                    // instead of spanning the view.
                    float diff = Math.abs(point.x - preX);
                    int mapSizeInPixelsClipped = (int) (0.9 * mapSizeInPixels);
                    if(diff > mapSizeInPixelsClipped) {
                        while(diff > mapSizeInPixelsClipped) {
                            point.x += point.x > preX ?  -mapSizeInPixels : mapSizeInPixels;
                            diff = diff - mapSizeInPixelsClipped;
                        }
                    }
                    polylinePath.lineTo((float) (point.x * bitmapToScreenPixelsScaleFactor), (float) (point.y * bitmapToScreenPixelsScaleFactor));
                }
            }

            if(renderOverlayTaskCallback.isCanceled()) {
                return;
            }
            // The path is drawn only once all points are added, so a cancel inside the loop draws
            // nothing at all.
            canvas.drawPath(polylinePath, polylinePaint);
        } finally {
            PATH_INSTANCES_POOL.notifyInstanceNotInUse(polylinePath);
            PAINT_INSTANCES_POOL.notifyInstanceNotInUse(polylinePaint);
            POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(point);
        }
    }

    @Override
    protected void intialize() {
        // Width and colour are read once here from the subclass hooks rather than on every draw.
        mLineWidth = getLineWidth();
        mLineColor = getLineColor();
    }
    
    protected abstract float getLineWidth();

    protected abstract int getLineColor();

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.belronor.android.framework.map.overlay.geodata.model.AbstractGeoOverlayItem
     * #writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass data as a float and then an int; the Parcel constructor
        // must read them back in that order.
        dest.writeFloat(mLineWidth);
        dest.writeInt(mLineColor);
    }

    /**
     * Reconstruct from Parcel
     */
    protected AbstractPolylineGeoOverlayItem(Parcel source) {
        super(source);
        mLineWidth = source.readFloat();
        mLineColor = source.readInt();
    }
}
