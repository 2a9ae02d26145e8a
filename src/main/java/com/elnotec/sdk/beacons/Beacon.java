package com.elnotec.sdk.beacons;

import android.support.annotation.NonNull;

import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.signals.SignalRecord;
import com.elnotec.system.regions.Region;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A beacon signal: its iBeacon identity, the region that stands for it and its latest reading.
 */
public final class Beacon extends SignalRecord {

    public String uuid;
    public int major;
    public int minor;
    public Region region;
    public BeaconResult reading;

    public Beacon(@NonNull JSONObject json) throws JSONException {
        super(json);
        JSONObject ibeacon = json.getJSONObject("ibeacon");
        uuid = ibeacon.getString("uuid");
        major = ibeacon.getInt("major");
        minor = ibeacon.getInt("minor");
        region = (Region) RegionManager.getInstance().regionsByName.get(id);
    }

    @Override
    public String getKey() {
        return (major + "_" + minor + "_" + uuid).toUpperCase();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("uuid", uuid);
            json.put("major", major);
            json.put("minor", minor);
            if (reading != null) {
                json.put("proximity", reading.getProximity().name().toLowerCase(Locale.ROOT));
            }
        } catch (JSONException e) {
            json = super.toJson();
        }
        return json;
    }
}
