/*
 * Parcelable creator for MessageParcel that builds instances from a parcel through the
 * package-level constructor and allocates typed arrays.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

final class MessageParcelCreator implements Parcelable.Creator {
    @Override
    @NonNull
    public final Object[] newArray(int size) {
        return new MessageParcel[size];
    }

    @Override
    @NonNull
    public final Object createFromParcel(@NonNull Parcel in) {
        return new MessageParcel(in, (byte) 0);
    }
}
