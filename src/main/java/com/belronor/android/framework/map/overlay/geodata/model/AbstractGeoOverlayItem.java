package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.utils.DateTimeHelper;
import com.belronor.android.framework.utils.InstancesPool;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Base of the geodata items: keeps the geo object, the map's settings and resources, and shares drawing objects. */
abstract class AbstractGeoOverlayItem implements GeoOverlayItem {

    protected static final InstancesPool<Path> PATH_INSTANCES_POOL = new InstancesPool<Path>() {
        @Override
        protected Path create() {
            return new Path();
        }

        @Override
        protected void reset(Path path) {
            path.reset();
        }
    };

    protected static final InstancesPool<Paint> PAINT_INSTANCES_POOL = new InstancesPool<Paint>() {
        @Override
        protected Paint create() {
            return new Paint();
        }

        @Override
        protected void reset(Paint paint) {
            paint.reset();
        }
    };

    protected static final InstancesPool<PointF> POINT_F_INSTANCES_POOL = new InstancesPool<PointF>() {
        @Override
        protected PointF create() {
            return new PointF();
        }

        @Override
        protected void reset(PointF point) {
            point.set(0, 0);
        }
    };

    protected static final InstancesPool<RectF> RECT_F_INSTANCES_POOL = new InstancesPool<RectF>() {
        @Override
        protected RectF create() {
            return new RectF();
        }

        @Override
        protected void reset(RectF rect) {
            rect.setEmpty();
        }
    };

    private final GeoObject mGeoObject;
    protected final WSIMapSettingsManager mMapSettingsManager;
    protected final Resources mResources;

    AbstractGeoOverlayItem(GeoObject geoObject, WSIMapSettingsManager mapSettingsManager, Resources resources) {
        mGeoObject = geoObject;
        mMapSettingsManager = mapSettingsManager;
        mResources = resources;
        intialize();
    }

    /** Reconstruct from Parcel: the settings and resources stay with the map, so they are not restored. */
    protected AbstractGeoOverlayItem(Parcel source) {
        mGeoObject = source.readParcelable(getClass().getClassLoader());
        mMapSettingsManager = null;
        mResources = null;
    }

    /** Prepares what drawing needs; called once the item holds its object, settings and resources. */
    protected abstract void intialize();

    @Override
    public GeoObject getGeoObject() {
        return mGeoObject;
    }

    @Override
    public boolean supportsCallout() {
        return false;
    }

    @Override
    public boolean isPolygonOverlayItem() {
        return false;
    }

    @Override
    public PolygonGeoOverlayItem asPolygonOverlayItem() {
        throw new ClassCastException(getClass().getSimpleName() + " is not a polygon item");
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    public boolean isTouched(LatLng point, LatLngBounds touchRegion, WSIMapProjection mapProjection, int zoom) {
        return isInRegion(touchRegion, mapProjection, zoom);
    }

    /** Appends the date and time lines of a callout ("Date: ...", "Time: ..."). */
    protected static void appendDateAndTime(StringBuilder sb, Context context, Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.geo_callout_date_pattern));
        sb.append(context.getString(R.string.geo_callout_date)).append(' ').append(formatter.format(date));
        formatter.applyPattern(DateTimeHelper.chooseFormat(R.string.geo_callout_time_pattern,
                R.string.geo_callout_time_pattern_h24, context));
        sb.append('\n').append(context.getString(R.string.geo_callout_time)).append(' ').append(formatter.format(date));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mGeoObject, flags);
    }
}
