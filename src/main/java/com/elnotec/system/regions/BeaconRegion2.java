package com.elnotec.system.regions;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.BeaconResult;
import com.elnotec.system.logging.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bluetooth LE beacon region: a proximity UUID, and a major and minor value unless it stands for every beacon
 * of the UUID. The region is left when no beacon of it has been read for a while.
 */
public class BeaconRegion2 extends Region {

    /** How long a region stays inside without a reading. */
    static final long EXIT_AFTER_MILLIS = 20000L;

    public String proximityUuid;
    /** -1 stands for any value. */
    public int major = -1;
    public int minor = -1;
    /** When a beacon of the region was last read. */
    public long lastSeen = 0;
    private boolean encapsulated = true;

    /**
     * A region for every beacon with the given proximity UUID.
     */
    public BeaconRegion2(String key) {
        this.type = RegionType.BEACON;
        this.proximityUuid = key;
    }

    public BeaconRegion2(String uuid, int major, int minor, boolean encapsulated) {
        this.type = RegionType.BEACON;
        this.proximityUuid = uuid;
        this.major = major;
        this.minor = minor;
        this.encapsulated = encapsulated;
    }

    public final boolean matches(@NonNull BeaconResult reading) {
        return proximityUuid.equalsIgnoreCase(reading.uuid)
                && (major < 0 || major == reading.major)
                && (minor < 0 || minor == reading.minor);
    }

    /**
     * Leaves the region when it is inside and none of its beacons has been read for a while.
     *
     * @return ENTERED when the region has been left now, STILL_INSIDE otherwise
     */
    public final int getStatus() {
        if (state == RegionState.INSIDE && System.currentTimeMillis() - lastSeen > EXIT_AFTER_MILLIS) {
            return evaluateExitStatus();
        }
        return RegionStatus.STILL_INSIDE;
    }

    @Override
    public boolean isAppRegion() {
        return encapsulated;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", regionId);
            json.putOpt("uuid", proximityUuid);
            if (major >= 0) {
                json.put("major", major);
            }
            if (minor >= 0) {
                json.put("minor", minor);
            }
            json.putOpt("origin_type", "beacon");
        } catch (JSONException e) {
            Log2.d("JSON Exception creating public beacon region");
        }
        return json;
    }
}
