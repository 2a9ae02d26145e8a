package com.elnotec.sdk.location;

import android.os.Parcel;
import android.os.Parcelable;

// android.os.Parcelable.Creator Boilerplate
final class RoxLocationCreator implements Parcelable.Creator {

    /**
     * Creator Method for parcelling out parcels from intent extras
     *
     * @param parcel the parcelled object
     * @return a parcelled object as a Rox Location
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // A dummy byte reaches RoxLocation's package-private parcel constructor. The parcel must
        // have been written by RoxLocation.writeToParcel.
        return new RoxLocation(parcel, (byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RoxLocation[size];
    }
}
