/*
 * Parcelable holder for a message UUID. The UUID is written in its string form and rebuilt by
 * MessageParcelCreator through the package-level constructor.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elnotec.system.logging.Log2;

import java.util.UUID;

public class MessageParcel implements Parcelable {
    @NonNull
    public static final Parcelable.Creator CREATOR = new MessageParcelCreator();
    @Nullable private UUID messageId = null;

    // Package-level entry point used by MessageParcelCreator
    MessageParcel(Parcel in, byte marker) {
        this(in);
    }

    private MessageParcel(@NonNull Parcel in) {
        // Reads one string and parses it as a UUID; UUID.fromString throws on a malformed string.
        messageId = UUID.fromString(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        Log2.verbose("Writing Action Parcel");
        // When no id is set, nothing is written to the parcel.
        if (messageId != null) {
            dest.writeString(messageId.toString());
        }
    }
}
