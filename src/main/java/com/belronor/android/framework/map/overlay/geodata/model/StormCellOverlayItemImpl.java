/*
 * Shows a storm cell on the map as a marker plus, when the cell has a speed above zero, a motion
 * vector drawn on the canvas. Below zoom 7 the vector is a short arrow and from zoom 7 up it is a
 * 60-degree cone of four arcs whose size grows with the speed. The severity code picks both the
 * icon and the stroke color. isInRegion widens the base visibility test by the screen extent of
 * that arrow or cone, so the cell still counts as visible when only its vector reaches into the
 * region. Drawing and the region test both borrow PointF, Paint and RectF objects from shared
 * pools and hand each one back once it is done with it.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.DateTimeHelper;
import com.belronor.android.framework.utils.ServiceUtils;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.UnitsConvertor;

import java.text.SimpleDateFormat;

/**
 * 
 * Represents {@link StormCell} object 
 */
class StormCellOverlayItemImpl extends AbstractMarkerGeoOverlayItem {

    /**
     * The cone is drawn as this many concentric arcs, evenly spaced out to the full cone radius.
     */
    private static final int STORM_CELL_SEGMENT_COUNT = 4;
    /**
     * Cone width in degrees, measured clockwise from the cell's cone angle. Half of it (30, by
     * integer division) gives the cone's center line in isInRegion.
     */
    private static final int STORM_CELL_CONE_SWEEP_ANGLE = 60;
    /**
     * Arrow length in dip. The constructors turn it into pixels in mArrowSize.
     */
    private static final int STORM_CELL_ARROW_SIZE = 40;
    /**
     * Zoom threshold shared by draw and isInRegion: below it the arrow is used, at or above it the
     * cone. Both places must test it the same way or the region check will not match what is
     * drawn.
     */
    private static final int CONE_ZOOM_LEVEL = 7;

    /**
     * Stroke width in pixels before bitmap scaling. isInRegion also adds it to the cone radius so
     * the outer stroke edge is counted.
     */
    private static final float LINE_WIDTH_PX = UnitsConvertor.convertDipToPx(2.7f);
    /**
     * Extra pixels added to the cone radius only for the region test, never for drawing.
     */
    private static final float IS_IN_REGION_CONE_RADIUS_CORRECTION = 10.0f;

    /**
     * Arrow length in pixels. drawArrow also places the arrowhead points 10 px short of it.
     */
    private final float mArrowSize;
    /**
     * Stroke color taken from the severity. A severity outside the mapped codes leaves 0, which is
     * a fully transparent color, so the vector draws invisibly.
     */
    private int mColor;

    /**
     * The color is computed after super because getStormCellColor reads the storm cell through
     * getGeoObject().
     */
    StormCellOverlayItemImpl(final StormCell geoObject, final WSIMapSettingsManager mapSettingsManager,
                             final Resources resources) {
        super(geoObject, mapSettingsManager, resources);
        mColor = getStormCellColor();
        mArrowSize = UnitsConvertor.convertDipToPx(STORM_CELL_ARROW_SIZE);
    }

    /**
     * Only when the base test says no, the projection is usable and the speed is above zero does
     * this build geo bounds around the cell position plus the arrow tip or three cone points. It
     * then tests overlap by corners in both directions. Otherwise the base result is returned
     * unchanged.
     */
    @Override
    public boolean isInRegion(final LatLngBounds region, final WSIMapProjection mapProjection, final int zoom) {
        boolean isInRegion = super.isInRegion(region, mapProjection, zoom);
        StormCell stormCell = getGeoObject().asStormCell();
        final int stormCellSpeed = stormCell.getSpeed();

        // Storm cell marker is not fit into zoom level we want to consider additional its rectangle to check
        if (!isInRegion && mapProjection != null && !mapProjection.isReleased() && stormCellSpeed > 0) {
            // The bounds start at the cell position and are then stretched by the vector points
            // converted back to geo coordinates.
            LatLngBounds.Builder additionalStormCellMarkerGeoBoundsBuilder = LatLngBounds.builder();

            // Based on projection and direction we can calculate additional marker north east and south west bounds
            final LatLng stormCellPosition = stormCell.getPosition();

            additionalStormCellMarkerGeoBoundsBuilder.include(stormCellPosition);

            // Pooled point holding the cell's screen position. It is returned to the pool after
            // both branches finish.
            PointF point = POINT_F_INSTANCES_POOL.takeInstance();

            // Calculate north east and south west positions of cone or arrow line. Before this convert coordinates to
            // on screen
            mapProjection.toOnScreenCoordinates(stormCellPosition, point);

            // Must match the threshold used in draw.
            if (zoom < CONE_ZOOM_LEVEL) {
                // Check arrow
                final double stormCellArrowAngle = Math.toRadians(stormCell.getArrowAngle());
                // The tip lies on a circle of radius mArrowSize around the cell. With an angle of
                // 0 it sits directly to the right; with 90 degrees it sits below, because screen y
                // grows downward.
                point.x = calculateXCoordinateOnCircle(point.x, stormCellArrowAngle, mArrowSize);
                point.y = calculateYCoordinateOnCircle(point.y, stormCellArrowAngle, mArrowSize);

                // Add arrow line north east and south west position coordinate
                additionalStormCellMarkerGeoBoundsBuilder.include(mapProjection.toGeoCoordinates(point));

            } else {
                // Check cone
                final int coneAngle = stormCell.getConeAngle();
                // Example: a cone angle of 20 gives edges at 20 and 80 degrees and a center line
                // at 50 degrees.
                final double coneSweepLeftEdgeAngleRadians = Math.toRadians(coneAngle);
                final double coneSweepRightEdgeAngleRadians = Math.toRadians(coneAngle + STORM_CELL_CONE_SWEEP_ANGLE);
                final double coneCenterAngleRadians = Math.toRadians(coneAngle + STORM_CELL_CONE_SWEEP_ANGLE / 2);
                // The radius is padded by the stroke width and the correction, so the sampled
                // points lie just outside the outermost drawn arc.
                final float coneRadius = calculateConeRadius(zoom) + LINE_WIDTH_PX + IS_IN_REGION_CONE_RADIUS_CORRECTION;

                // A second pooled point is needed because point must keep the cone's center while
                // the three samples are computed.
                PointF conePoint = POINT_F_INSTANCES_POOL.takeInstance();
                {
                    // Add cone sweep left edge north east and south west position coordinate
                    conePoint.x = calculateXCoordinateOnCircle(point.x, coneSweepLeftEdgeAngleRadians, coneRadius);
                    conePoint.y = calculateYCoordinateOnCircle(point.y, coneSweepLeftEdgeAngleRadians, coneRadius);
                    // The left edge of the cone is converted back to geo coordinates and added to
                    // the bounds.
                    additionalStormCellMarkerGeoBoundsBuilder.include(mapProjection.toGeoCoordinates(conePoint));

                    // Add cone sweep center north east and south west position coordinate
                    conePoint.x = calculateXCoordinateOnCircle(point.x, coneCenterAngleRadians, coneRadius);
                    conePoint.y = calculateYCoordinateOnCircle(point.y, coneCenterAngleRadians, coneRadius);
                    // The midpoint of the outer arc is included, since the arc bulges past the
                    // straight line between the two edge points.
                    additionalStormCellMarkerGeoBoundsBuilder.include(mapProjection.toGeoCoordinates(conePoint));

                    // Add cone sweep right edge north east and south west position coordinate
                    conePoint.x = calculateXCoordinateOnCircle(point.x, coneSweepRightEdgeAngleRadians, coneRadius);
                    conePoint.y = calculateYCoordinateOnCircle(point.y, coneSweepRightEdgeAngleRadians, coneRadius);
                    // The right edge of the cone is added, so the bounds cover the whole wedge.
                    additionalStormCellMarkerGeoBoundsBuilder.include(mapProjection.toGeoCoordinates(conePoint));
                }

                // conePoint is released here, inside the cone branch, because only this branch
                // takes it.
                POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(conePoint);
            }

            // Returned after either branch, matching the single takeInstance above.
            POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(point);

            // Finally check if additional storm cell marker bounds are in region
            final LatLngBounds additionalStormCellMarkerGeoBounds = additionalStormCellMarkerGeoBoundsBuilder.build();
            // First pass: is either the northeast or the southwest corner of the widened bounds
            // inside the region?
            isInRegion = region.contains(additionalStormCellMarkerGeoBounds.northeast)
                         || region.contains(additionalStormCellMarkerGeoBounds.southwest);

            // Second pass: the other two corners of the bounds, built from mixed latitude and
            // longitude, catch partial overlaps that the diagonal corners miss.
            if (!isInRegion) {
                final LatLng northWest = new LatLng(additionalStormCellMarkerGeoBounds.northeast.latitude,
                                                    additionalStormCellMarkerGeoBounds.southwest.longitude);
                final LatLng southEast = new LatLng(additionalStormCellMarkerGeoBounds.southwest.latitude,
                                                    additionalStormCellMarkerGeoBounds.northeast.longitude);

                isInRegion = region.contains(northWest)
                             || region.contains(southEast);
            }

            // Third pass, the reverse test. When the region sits wholly inside the bounds, for
            // example when zoomed deep into a large cone, no corner of the bounds lies in the
            // region, so the region's own corners are tested instead.
            if (!isInRegion) {
                // Check if we need to mark as region geo overlay item that just contain the region.
                isInRegion = additionalStormCellMarkerGeoBounds.contains(region.northeast)
                             || additionalStormCellMarkerGeoBounds.contains(region.southwest);

                if (!isInRegion) {
                    // The same corner trick applied to the region's other two corners.
                    final LatLng northWest = new LatLng(region.northeast.latitude,
                                                        region.southwest.longitude);
                    final LatLng southEast = new LatLng(region.southwest.latitude,
                                                        region.northeast.longitude);

                    isInRegion = additionalStormCellMarkerGeoBounds.contains(northWest)
                                 || additionalStormCellMarkerGeoBounds.contains(southEast);
                }
            }
        }

        // Either the base result or the result of the widened test, whichever ran last.
        return isInRegion;
    }

    /**
     * Returns marker description: speed and direction if this storm cell has speed,
     * followed by the date and time.
     */
    @Override
    public String getDescription(final Context context) {
        // Example result with a speed: speed label and value, newline, direction label and
        // direction, newline, date label and date, newline, time label and time. With a speed of
        // zero only the last two lines appear.
        final StormCell stormCell = getGeoObject().asStormCell();
        final StringBuilder sb = new StringBuilder();

        // The speed and direction lines are added only when the speed is above zero. The line for
        // the direction ends with the newline that separates it from the date.
        if (stormCell.getSpeed() > 0) {
            sb.append(context.getString(R.string.geo_callout_storm_speed))
                    .append(' ')
                    .append(StringsHelper.getSpeedString(context.getResources(),
                                                         stormCell.getSpeed(),
                                                         true,
                                                         mMapSettingsManager.getSettings(WSIMapMeasurementUnitsSettings.class)));

            sb
                    .append('\n')
                    .append(context.getString(R.string.geo_callout_storm_direction))
                    .append(' ');

            sb.append(StringsHelper.getStrDirectionFromAzimuth(context.getResources(),
                                                               stormCell.getDirection(),
                                                               mMapSettingsManager.getSettings(
                                                                       WSIMapMeasurementUnitsSettings.class)));
            sb.append('\n');
        }
        // append date string
        sb.append(context.getString(R.string.geo_callout_date))
                .append(' ');
        // A single formatter is built from the localized date pattern and is then reused for the
        // time.
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.geo_callout_date_pattern));
        // The valid time is formatted as the date now, before the pattern is changed to the time
        // pattern below.
        sb.append(formatter.format(stormCell.getValidTime()));

        // Perform formatter's pattern change
        formatter.applyPattern(DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern, R.string.geo_callout_time_pattern_h24, context));

        // By now the formatter holds whichever of the two time-pattern resources
        // DateTimeHelper.chooseFormat returned.
        sb.append('\n')
                .append(context.getString(R.string.geo_callout_time))
                .append(' ');
        // append time string
        sb.append(formatter.format(stormCell.getValidTime()));

        return sb.toString();
    }

    /**
     * Severity codes map to icons in the same groups as getStormCellColor: 0; 3; 4 and 7; 8, 11,
     * 12 and 15. Any other code returns 0. Keep the two tables in step.
     */
    @Override
    public int getIconResId() {
        int result = 0;
        switch (getGeoObject().asStormCell().getSeverity()) {
            case 0:
                result = R.drawable.non_svr_new;
                break;
            case 3:
                result = R.drawable.hail_new;
                break;
            case 4:
            case 7:
                result = R.drawable.meso_new;
                break;
            case 8:
            case 11:
            case 12:
            case 15:
                result = R.drawable.tvs_new;
                break;
        }

        return result;
    }

    /**
     * The marker is drawn first through super, then the vector on top of it. The vector is skipped
     * if rendering was canceled, the speed is zero or the projection has been released.
     */
    @Override
    public void draw(final int zoom, final WSIMapProjection mapProjection,
                     final RenderOverlayTaskCallback renderOverlayTaskCallback, final Canvas canvas,
                     final double bitmapToScreenPixelsScaleFactor) {
        super.draw(zoom, mapProjection, renderOverlayTaskCallback, canvas, bitmapToScreenPixelsScaleFactor);

        if (!renderOverlayTaskCallback.isCanceled() && getGeoObject().asStormCell().getSpeed() > 0 && !mapProjection.isReleased()) {
            // Same threshold as isInRegion.
            if (zoom < CONE_ZOOM_LEVEL) {
                drawArrow(canvas, mapProjection, renderOverlayTaskCallback, bitmapToScreenPixelsScaleFactor);
            } else {
                drawCone(canvas, mapProjection, renderOverlayTaskCallback, zoom, bitmapToScreenPixelsScaleFactor);
            }
        }
    }

    /**
     * Rebuilds the item from a parcel. The color and arrow size are not read from the parcel; they
     * are derived again, just as in the main constructor.
     */
    private StormCellOverlayItemImpl(final Parcel in) {
        super(in);
        mColor = getStormCellColor();
        mArrowSize = UnitsConvertor.convertDipToPx(STORM_CELL_ARROW_SIZE);
    }

    /**
     * The cone radius is the marker radius, or the drawable's radius when that is 0, plus speed
     * times pixels per km at this zoom. Example: a marker radius of 12, speed 30 and 0.5 pixels
     * per km give 12 + 15 = 27 px.
     */
    private float calculateConeRadius(final int zoom) {
        float markerRadius = getMarkerRadius();

        if (0 == markerRadius) {
            markerRadius = getMarkerDrawableRadius(null);
        }

        // Calculate drawing cone radius
        return markerRadius + getGeoObject().asStormCell().getSpeed() * ((float) ServiceUtils.getPixelsPerKm(
                zoom));
    }

    /**
     * Maps the severity to a stroke color using the same groups as getIconResId. An unmapped code
     * returns 0.
     */
    private int getStormCellColor() {
        int result = 0;
        switch (getGeoObject().asStormCell().getSeverity()) {
            case 0:
                result = Color.GREEN;
                break;
            case 3:
                result = Color.BLUE;
                break;
            case 4:
            case 7:
                result = Color.YELLOW;
                break;
            case 8:
            case 11:
            case 12:
            case 15:
                result = Color.RED;
                break;
        }

        return result;
    }

    /**
     * Draws the shaft from the cell's screen point to a tip mArrowSize away at the arrow angle,
     * then two short head lines back from the tip. The points are computed in projection pixels
     * and multiplied by bitmapToScreenPixelsScaleFactor only when the lines are drawn.
     */
    private void drawArrow(final Canvas canvas, final WSIMapProjection projection,
                           final RenderOverlayTaskCallback renderOverlayTaskCallback,
                           final double bitmapToScreenPixelsScaleFactor) {
        if (!renderOverlayTaskCallback.isCanceled()) {
            final StormCell stormCell = getGeoObject().asStormCell();
            final float alpha = stormCell.getArrowAngle();

            // Convert storm cell geo coordinates to point on screen
            PointF point = POINT_F_INSTANCES_POOL.takeInstance();
            projection.toOnScreenCoordinates(stormCell.getPosition(), point);

            // Take paint instance
            final Paint arrowPaint = PAINT_INSTANCES_POOL.takeInstance();

            // Set up paint
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setAntiAlias(true);
            arrowPaint.setDither(true);
            // The stroke width is scaled by the same factor as the coordinates, so the line
            // thickness stays in proportion on the bitmap.
            arrowPaint.setStrokeWidth((float) (LINE_WIDTH_PX * bitmapToScreenPixelsScaleFactor));
            arrowPaint.setStrokeCap(Paint.Cap.ROUND);
            arrowPaint.setColor(mColor);


            // Calculate start and end point for arrow line
            final PointF arrowStartPoint = point;
            // A separate pooled point for the tip, because point stays the start of the shaft and
            // the center for the head points.
            PointF arrowEndPoint = POINT_F_INSTANCES_POOL.takeInstance();

            final double alphaRadians = Math.toRadians(alpha);

            {
                // Calculate arrow line end point
                arrowEndPoint.x = calculateXCoordinateOnCircle(arrowStartPoint.x, alphaRadians, mArrowSize);
                arrowEndPoint.y = calculateYCoordinateOnCircle(arrowStartPoint.y, alphaRadians, mArrowSize);

                // Draw arrow
                canvas.drawLine((float) (arrowStartPoint.x * bitmapToScreenPixelsScaleFactor),
                                (float) (arrowStartPoint.y * bitmapToScreenPixelsScaleFactor),
                                (float) (arrowEndPoint.x * bitmapToScreenPixelsScaleFactor),
                                (float) (arrowEndPoint.y * bitmapToScreenPixelsScaleFactor),
                                arrowPaint);

                // Calculate arrow line end arrow points
                final float arrowLinePointsRadius = mArrowSize - 10.0f;
                // The head points lie 10 px closer to the center than the tip and 4 degrees to
                // either side of it. Example: with mArrowSize at 80 px and an angle of 0, they sit
                // at radius 70 px and angles of -4 and +4 degrees.
                PointF arrowLinePoint = POINT_F_INSTANCES_POOL.takeInstance();

                // Angle for the first arrowhead line, 4 degrees before the arrow angle.
                double arrowLineAngleRadians = Math.toRadians(alpha - 4.0f);

                {
                    // Calculate first arrow line point
                    arrowLinePoint.x = calculateXCoordinateOnCircle(arrowStartPoint.x, arrowLineAngleRadians, arrowLinePointsRadius);
                    arrowLinePoint.y = calculateYCoordinateOnCircle(arrowStartPoint.y, arrowLineAngleRadians, arrowLinePointsRadius);

                    // Draw line
                    canvas.drawLine((float) (arrowEndPoint.x * bitmapToScreenPixelsScaleFactor),
                                    (float) (arrowEndPoint.y * bitmapToScreenPixelsScaleFactor),
                                    (float) (arrowLinePoint.x * bitmapToScreenPixelsScaleFactor),
                                    (float) (arrowLinePoint.y * bitmapToScreenPixelsScaleFactor),
                                    arrowPaint);
                }

                {
                    // The same pooled point is reused for the second head line, 4 degrees past the
                    // arrow angle.
                    arrowLineAngleRadians = Math.toRadians(alpha + 4.0f);

                    // Calculate second arrow line point
                    arrowLinePoint.x = calculateXCoordinateOnCircle(arrowStartPoint.x, arrowLineAngleRadians, arrowLinePointsRadius);
                    arrowLinePoint.y = calculateYCoordinateOnCircle(arrowStartPoint.y, arrowLineAngleRadians, arrowLinePointsRadius);

                    // Draw line
                    canvas.drawLine((float) (arrowEndPoint.x * bitmapToScreenPixelsScaleFactor),
                                    (float) (arrowEndPoint.y * bitmapToScreenPixelsScaleFactor),
                                    (float) (arrowLinePoint.x * bitmapToScreenPixelsScaleFactor),
                                    (float) (arrowLinePoint.y * bitmapToScreenPixelsScaleFactor),
                                    arrowPaint);
                }

                // The head point is released inside the block that took it.
                POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(arrowLinePoint);
            }

            // Give paint instance back
            PAINT_INSTANCES_POOL.notifyInstanceNotInUse(arrowPaint);

            // point and arrowEndPoint are released after the last drawLine that reads them.
            POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(point);
            POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(arrowEndPoint);
        }
    }

    /**
     * Draws STORM_CELL_SEGMENT_COUNT arcs centered on the cell, all spanning the same 60 degrees
     * from the cone angle, with radii growing evenly out to calculateConeRadius.
     */
    private void drawCone(final Canvas canvas, final WSIMapProjection projection,
                          final RenderOverlayTaskCallback renderOverlayTaskCallback, final int zoom,
                          final double bitmapToScreenPixelsScaleFactor) {
        if (!renderOverlayTaskCallback.isCanceled()) {
            final StormCell stormCell = getGeoObject().asStormCell();
            final float leftAngle = stormCell.getConeAngle();

            // Convert storm cell geo coordinates to point on screen
            PointF point = POINT_F_INSTANCES_POOL.takeInstance();
            projection.toOnScreenCoordinates(stormCell.getPosition(), point);
            // Example: a cone radius of 100 px gives rings at radii 25, 50, 75 and 100.
            final float coneSegmentRadius = calculateConeRadius(zoom) / STORM_CELL_SEGMENT_COUNT;

            // Take paint instance
            final Paint conePaint = PAINT_INSTANCES_POOL.takeInstance();

            // Set up paint
            conePaint.setStyle(Paint.Style.STROKE);
            conePaint.setAntiAlias(true);
            conePaint.setDither(true);
            conePaint.setStrokeWidth((float) (LINE_WIDTH_PX * bitmapToScreenPixelsScaleFactor));
            conePaint.setStrokeCap(Paint.Cap.ROUND);
            conePaint.setColor(mColor);

            final PointF coneStartPoint = point;
            // One pooled rectangle is rewritten on each pass of the loop.
            RectF rect = RECT_F_INSTANCES_POOL.takeInstance();

            for (int i = 1; i <= STORM_CELL_SEGMENT_COUNT; i++) {
                final float ri = coneSegmentRadius * i;
                // The bounding square of the arc is set in projection pixels first.
                rect.left = coneStartPoint.x - ri;
                rect.top = coneStartPoint.y - ri;
                rect.right = coneStartPoint.x + ri;
                rect.bottom = coneStartPoint.y + ri;

                // The scale factor is applied after the square is built, so the center and the
                // radius scale together.
                rect.left = (float) (rect.left * bitmapToScreenPixelsScaleFactor);
                rect.top = (float) (rect.top * bitmapToScreenPixelsScaleFactor);
                rect.right = (float) (rect.right * bitmapToScreenPixelsScaleFactor);
                rect.bottom = (float) (rect.bottom * bitmapToScreenPixelsScaleFactor);


                // Angles are in degrees, clockwise from the positive x axis. Only the outermost
                // arc passes true for useCenter, which with a stroke style adds the two radii to
                // the center and closes the cone into a wedge outline.
                canvas.drawArc(rect, leftAngle, STORM_CELL_CONE_SWEEP_ANGLE, i == STORM_CELL_SEGMENT_COUNT, conePaint);
            }

            // Give paint instance back
            PAINT_INSTANCES_POOL.notifyInstanceNotInUse(conePaint);

            // The pooled point and rectangle are returned only after the loop has drawn every arc.
            POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(point);
            RECT_F_INSTANCES_POOL.notifyInstanceNotInUse(rect);
        }
    }

    /**
     * x = centerX + r·cos(angle). Together with the sine for y, and with screen y pointing down,
     * angles increase clockwise, the same direction drawArc uses.
     */
    private static float calculateXCoordinateOnCircle(final float circleCenterX,
                                                      final double angleRadians,
                                                      final float circleRadius) {
        return (float) (circleCenterX + circleRadius * Math.cos(angleRadians));
    }

    /**
     * y = centerY + r·sin(angle). Example: a center y of 100, radius 40 and 90 degrees give 140,
     * which is below the center on screen.
     */
    private static float calculateYCoordinateOnCircle(final float circleCenterY,
                                                      final double angleRadians,
                                                      final float circleRadius) {
        return (float) (circleCenterY + circleRadius * Math.sin(angleRadians));
    }

    /**
     * Parcelable factory. createFromParcel hands the parcel to the private constructor, which
     * leaves reading the base fields to super.
     */
    public static final Parcelable.Creator<StormCellOverlayItemImpl> CREATOR = new Parcelable.Creator<StormCellOverlayItemImpl>() {

        @Override
        public StormCellOverlayItemImpl[] newArray(int size) {
            return new StormCellOverlayItemImpl[size];
        }

        @Override
        public StormCellOverlayItemImpl createFromParcel(Parcel in) {
            return new StormCellOverlayItemImpl(in);
        }
    };

}
