/*
 * Rebuilds Feedback objects from a Parcel and allocates typed Feedback arrays for Android's
 * Parcelable machinery.
 */
package si.garratia.tumivut.beans;

import android.os.Parcel;
import android.os.Parcelable;

final class FeedbackCreator implements Parcelable.Creator {

	public Object createFromParcel(Parcel in) {
		return new Feedback(in);
	}

	public Object[] newArray(int size) {
		return new Feedback[size];
	}

}
