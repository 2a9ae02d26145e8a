package com.garrotor.advert.mediation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Verve extras as DFP/AdMob custom events carry them (under the same label, {@link #EXTRAS_LABEL}).
 */
public class DFPExtras extends VerveExtras {

    public DFPExtras() {
    }

    protected DFPExtras(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DFPExtras> CREATOR = new Parcelable.Creator<DFPExtras>() {
        @Override
        public DFPExtras createFromParcel(Parcel parcel) {
            return new DFPExtras(parcel);
        }

        @Override
        public DFPExtras[] newArray(int size) {
            return new DFPExtras[size];
        }
    };
}
