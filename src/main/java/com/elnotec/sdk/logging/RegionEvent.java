package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.system.regions.BeaconRegion2;
import com.elnotec.system.regions.Region;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class RegionEvent extends LoggedEvent {

    private Region region;

    public RegionEvent(String type, Region region) {
        super(type);
        this.region = region;
    }

    @NonNull
    public final JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("type", this.type);
        json.put("ts", this.timestamp);
        json.put("identifier", this.region.regionId);
        json.put("region_type", this.region.type.toString().toLowerCase(Locale.ROOT));
        json.put("is_app", this.region.isAppRegion());

        if (this.region instanceof BeaconRegion2) {
            json.put("uuid", ((BeaconRegion2)this.region).proximityUuid);
            json.putOpt("major", ((BeaconRegion2)this.region).major);
            json.putOpt("minor", ((BeaconRegion2)this.region).minor);
        }

        return json;
    }
}
