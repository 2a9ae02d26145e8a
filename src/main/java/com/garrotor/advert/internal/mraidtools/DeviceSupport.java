package com.garrotor.advert.internal.mraidtools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;

import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.permissions.PermissionHelper;

/**
 * Class that is responsible for understanding what are the supported functions
 * on the device. This serves as a mapping between MRAID supportedFeatures() to
 * the Android implementation.
 */
public class DeviceSupport {
    private final Context context;
    private boolean hardwareAccelerated;

    public DeviceSupport(Context context, boolean hardwareAccelerated) {
        this.context = context;
        this.hardwareAccelerated = hardwareAccelerated;
    }

    /**
     * Maps an MRAID feature name to a device check. Names are case-sensitive, and any unlisted
     * name, including an empty one, reports false.
     */
    public boolean isSupported(@NonNull String feature) {
        switch (feature) {
            case "sms":
                return isSmsSupported();
            case "tel":
                return isTelSupported();
            case "calendar":
                return isCalendarSupported();
            case "storePicture":
                return isStorePictureSupported();
            case "inlineVideo":
                return isInlineVideoSupported();
        }

        return false;
    }

    public void setHardwareAccelerated(boolean value) {
        hardwareAccelerated = value;
    }

    public boolean isSmsSupported() {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        return Utils.isIntentAvailable(context, smsIntent);
    }

    public boolean isTelSupported() {
        Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        return Utils.isIntentAvailable(context, telIntent);
    }

    public boolean isStorePictureSupported() {
        boolean mounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        // Below M the Utils.checkPermission result is used, and from M on the PermissionHelper
        // manifest check is used instead. Either way external storage must also be mounted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Utils.checkPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) && mounted;
        } else {
            return PermissionHelper.manifestIncludesPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) && mounted;
        }
    }

    @SuppressLint("NewApi")
    public boolean isCalendarSupported() {
        if (Build.VERSION.SDK_INT < 14) { // CalendarContract requires API 14
            return false;
        }

        // The insert-event intent must resolve to an activity, so a device with no calendar app
        // reports false even on API 14 and later.
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setType("vnd.android.cursor.item/event");
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
        return Utils.isIntentAvailable(context, calendarIntent);
    }

    /**
     * Reports only the constructor flag or the last setHardwareAccelerated value; nothing here
     * inspects the device or the view.
     */
    public boolean isInlineVideoSupported() {
        // This can can be ether false or true depending on the implementation of the
        // MRAID customer to support inline video.
        // That means if the implementor wants to support inline video they have to set this
        // value to true.
        return hardwareAccelerated;
    }
}
