package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

import java.util.Date;

/**
 * A storm cell: its severity (0 none, 3 hail, 4/7 mesocyclone, 8/11/12/15 tornadic vortex), the speed in km/h and
 * the direction it moves toward (degrees clockwise from north), and the time it was observed.
 */
public class StormCell extends MarkerGeoObject {

    /** Half the angle of the cone of the storm's likely path. */
    private static final int HALF_CONE_ANGLE = 30;

    private final int severity;
    private final int speed;
    private final int direction;
    private final long validTime;

    public StormCell(LatLng position, int severity, int speed, int direction, Date validTime) {
        super(position);
        this.severity = severity;
        this.speed = speed;
        this.direction = direction;
        this.validTime = validTime.getTime();
    }

    private StormCell(Parcel in) {
        super(in);
        severity = in.readInt();
        speed = in.readInt();
        direction = in.readInt();
        validTime = in.readLong();
    }

    public int getSeverity() {
        return severity;
    }

    public int getSpeed() {
        return speed;
    }

    public int getDirection() {
        return direction;
    }

    public Date getValidTime() {
        return new Date(validTime);
    }

    /** The direction of movement as a screen angle (degrees clockwise from east). */
    public float getArrowAngle() {
        return direction - 90;
    }

    /** The screen angle of the cone's first edge; the cone spans the arrow angle plus and minus 30 degrees. */
    public int getConeAngle() {
        return direction - 90 - HALF_CONE_ANGLE;
    }

    @Override
    public GeoOverlayItem createOverlayItem(WSIMapSettingsManager mapSettingsManager, Resources resources) {
        return new StormCellOverlayItemImpl(this, mapSettingsManager, resources);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(severity);
        dest.writeInt(speed);
        dest.writeInt(direction);
        dest.writeLong(validTime);
    }

    public static final Parcelable.Creator<StormCell> CREATOR = new Parcelable.Creator<StormCell>() {
        @Override
        public StormCell createFromParcel(Parcel in) {
            return new StormCell(in);
        }

        @Override
        public StormCell[] newArray(int size) {
            return new StormCell[size];
        }
    };
}
