package com.elnotec.sdk.logging;

import android.support.annotation.NonNull;

import com.elnotec.sdk.beacons.BeaconResult;
import com.elnotec.system.core.Proximity;
import com.elnotec.system.util.Clock;

public final class PlaceVisit {

    public Proximity proximity;
    public int count;
    public double endTime;
    double startTime;
    int type = 4;

    public PlaceVisit(@NonNull BeaconResult beaconResult) {
        proximity = beaconResult.getProximity();
        count = 1;
        startTime = Clock.now();
        endTime = Clock.now();
    }
}
