package com.elnotec.sdk.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.system.util.Clock;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Location copy that also carries a random correlationId and the Location it was built from.
 */
public class RoxLocation extends Location {

    public static final Parcelable.Creator CREATOR = new RoxLocationCreator();

    public UUID correlationId;

    public Location wrappedLocation;

    /**
     * The byte argument only gives RoxLocationCreator a package-visible way to reach the private
     * parcel constructor.
     */
    RoxLocation(Parcel parcel, byte unused) {
        this(parcel);
    }

    /**
     * Wrapping Location Constructor, assigns a wrapped location and
     * a correlationId
     *
     * @param loc a Location from google compatible code
     */
    public RoxLocation(@NonNull Location loc) {
        super(loc);
        // Each wrap gets a new id, and parcelling keeps that id.
        this.correlationId = UUID.randomUUID();
        this.wrappedLocation = loc;
    }

    /**
     * Restores a location from a parcel, reading its correlation uuid
     * and the wrapped location
     *
     * @param parcel the parcel allocated during the de-parcell
     */
    private RoxLocation(Parcel parcel) {
        // The read order must mirror writeToParcel: the Location fields, then correlationId, then
        // the wrapped location.
        super(Location.CREATOR.createFromParcel(parcel));
        this.correlationId = (UUID) parcel.readSerializable();
        this.wrappedLocation = (Location) parcel.readParcelable(Location.class.getClassLoader());
        // copy the wrapped location's values into this one
        set(this.wrappedLocation);
    }

    /**
     * Builds the JSON representation of this location
     *
     * @return the internal Json Representation
     * @throws JSONException from the JSONObject
     */
    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONObject locJson = new JSONObject();
        locJson.putOpt("lat", getLatitude());
        locJson.putOpt("lon", getLongitude());
        locJson.putOpt("alt", getAltitude());
        locJson.putOpt("speed", getSpeed());
        locJson.putOpt("h_accuracy", getAccuracy());
        locJson.putOpt("ts", Clock.now());
        // This is (fix time − now) / 1000 in seconds. For a fix taken 30 000 ms ago it gives
        // −30.0.
        locJson.putOpt("age", (getTime() - System.currentTimeMillis()) / 1000.0F);
        locJson.putOpt("bearing", getBearing());
        JSONObject locConfigJson = new JSONObject();
        locConfigJson.putOpt("auth_state", EngineConfig.locationEnabled);
        locConfigJson.putOpt("slc_state", false);
        locJson.putOpt("loc_config", locConfigJson);
        locJson.putOpt("correlation_id", this.correlationId);
        return locJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeSerializable(this.correlationId);
        parcel.writeParcelable(this.wrappedLocation, 0);
    }
}
