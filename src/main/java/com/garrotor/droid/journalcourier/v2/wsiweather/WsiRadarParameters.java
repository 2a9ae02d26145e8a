/*
 * Holds the radar map settings (member id, map id, latitude, longitude, radius) parsed from a URI
 * query string, and passes them between Android components as a Parcelable. The public constructor
 * fills every field through parseFromURIQuery. That method throws the inner checked
 * WsiRadarParametersException when the query is null, a number does not parse, or any of the five
 * keys is missing. The private Parcel constructor and writeToParcel must read and write the fields
 * in the same order, or the restored values end up in the wrong fields.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.os.Parcel;
import android.os.Parcelable;

public class WsiRadarParameters implements Parcelable {
    private String memberId, mapId;
    private double latitude, longitude;
    private int radius;

    public WsiRadarParameters(String uriQuery) throws WsiRadarParametersException {
        parseFromURIQuery(uriQuery);
    }

    /**
     * Used only by CREATOR. The read order has to match writeToParcel field for field.
     */
    private WsiRadarParameters(Parcel p) {
        memberId = p.readString();
        mapId = p.readString();
        latitude = p.readDouble();
        longitude = p.readDouble();
        radius = p.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(memberId);
        p.writeString(mapId);
        p.writeDouble(latitude);
        p.writeDouble(longitude);
        p.writeInt(radius);

    }

    public static final Parcelable.Creator<WsiRadarParameters> CREATOR = new Parcelable.Creator<WsiRadarParameters>() {
        @Override
        public WsiRadarParameters createFromParcel(Parcel p) {
            return new WsiRadarParameters(p);
        }

        @Override
        public WsiRadarParameters[] newArray(int i) {
            return new WsiRadarParameters[i];
        }
    };

    /**
     * Splits on '&' and then on '='. Keys are case-sensitive and unknown keys are ignored. A
     * repeated key overwrites the earlier value. A value containing '=' is cut at that '=', so
     * memberID=a=b stores a. For example,
     * memberID=7&mapID=3&latitude=40.1&longitude=-74.2&radius=50 sets all five fields.
     */
    public void parseFromURIQuery(String query) throws WsiRadarParametersException {
        if (query == null)
            throw new WsiRadarParametersException();
        String[] parameters = query.split("&");
        // check[i] marks that key i was seen: memberID, mapID, latitude, longitude, radius, in
        // that order.
        boolean[] check = new boolean[5];
        for (String parameter : parameters) {
            String[] keyValue = parameter.split("=");
            try {
                if (keyValue[0].equals("memberID")) {
                    memberId = keyValue[1];
                    check[0] = true;
                } else if (keyValue[0].equals("mapID")) {
                    mapId = keyValue[1];
                    check[1] = true;
                } else if (keyValue[0].equals("latitude")) {
                    latitude = Double.valueOf(keyValue[1]);
                    check[2] = true;
                } else if (keyValue[0].equals("longitude")) {
                    longitude = Double.valueOf(keyValue[1]);
                    check[3] = true;
                } else if (keyValue[0].equals("radius")) {
                    radius = Integer.parseInt(keyValue[1]);
                    check[4] = true;
                }
            } catch (NumberFormatException e) {
                throw new WsiRadarParametersException();
            }
        }
        // Runs after the loop, so keys may appear in any order. Any one missing fails the whole
        // parse, even though the fields already parsed keep their new values.
        for (boolean c : check)
            if (!c)
                throw new WsiRadarParametersException();
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMapId() {
        return mapId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Only the radius can change after parsing.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Extends Throwable directly, so callers must declare or catch it. As a non-static inner
     * class, each instance is tied to the WsiRadarParameters that threw it.
     */
    public class WsiRadarParametersException extends Throwable {
        private static final long serialVersionUID = 1L;

        public WsiRadarParametersException() {
            super("Invalid parameters");
        }
    }
}
