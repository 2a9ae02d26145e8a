/*
 * Holds the options for the rate dialog: a cancelable flag, a style resource id and four text
 * getters. Each getter prefers a string from VerveUtils and falls back to a bundled string
 * resource when that string is null or empty. Parcelling writes only the cancelable byte, so after
 * a restore the style id returns to its field default while the resource ids, being static, need
 * no saving.
 */
package com.garrotor.droid.journalcourier.v2.rateapp;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

final class RateAppDialogSettings implements Parcelable {

    // Resource ids are static to the class
    // This way the parcable support doesn't have to remember them
    private static final int messageResId = R.string.rate_app_message;
    private static final int textNegativeResId = R.string.rate_app_no_button;
    private static final int textNeutralResId = R.string.rate_app_later_button;
    private static final int textPositiveResId = R.string.rate_app_yes_button;

    /**
     * Not written to the parcel, so a restored instance is back to AlertDialogCustom whatever
     * setDialogStyle set.
     */
    private int dialogStyleResId = R.style.AlertDialogCustom;
    /**
     * Defaults to false, so the dialog cannot be cancelled unless setCancelable(true) is called.
     */
    private boolean cancelable = false;

    public RateAppDialogSettings() {
    }

    /* Parcel support */

    public static final Parcelable.Creator<RateAppDialogSettings> CREATOR = new Parcelable.Creator<RateAppDialogSettings>() {
        public RateAppDialogSettings createFromParcel(Parcel in) {
            return new RateAppDialogSettings(in);
        }

        public RateAppDialogSettings[] newArray(int size) {
            return new RateAppDialogSettings[size];
        }
    };

    public RateAppDialogSettings(Parcel in) {
        // Must read in the same order and format as writeToParcel: one byte, where any nonzero
        // value means true.
        cancelable = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (cancelable ? 1 : 0));
    }

    /* Properties */
    public boolean getCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getMessageText(Context context) {
        String localizedMessage = VerveUtils.getRateAppMessage();
        // TextUtils.isEmpty is true for both null and "", so either case falls back to the bundled
        // resource. The other three getters follow the same rule.
        if(TextUtils.isEmpty(localizedMessage)) {
            return context.getString(messageResId);
        }
        return localizedMessage;
    }

    public String getPositiveText(Context context) {
        String localizedYesText = VerveUtils.getRateAppYesText();
        if(TextUtils.isEmpty(localizedYesText)) {
            return context.getString(textPositiveResId);
        }
        return localizedYesText;
    }

    public String getNeutralText(Context context) {
        String laterText = VerveUtils.getRateAppLaterText();
        if(TextUtils.isEmpty(laterText)) {
            return context.getString(textNeutralResId);
        }
        return laterText;
    }

    public String getNegativeText(Context context) {
        String noText = VerveUtils.getRateAppNoText();
        if(TextUtils.isEmpty(noText)) {
            return context.getString(textNegativeResId);
        }
        return noText;
    }

    public void setDialogStyle(int dialogStyleResId) {
        this.dialogStyleResId = dialogStyleResId;
    }

    public int getDialogStyleResId() {
        return dialogStyleResId;
    }
}
