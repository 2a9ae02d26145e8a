/*
 * Static helpers that check runtime grants and manifest declarations for permissions, and that
 * launch RequestPermissionActivity to ask for one. Grant checks go through checkPermission and
 * manifest checks through manifestIncludesPermission. Both turn failures into false rather than
 * throwing.
 */
package com.garrotor.advert.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;

import java.util.Arrays;
import java.util.List;

public class PermissionHelper {
    public static boolean checkPermission(Context context, String permissionName) {
        boolean res = false;
        try {
            // Any Throwable from the check is logged and reported as not granted.
            res = ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable throwable) {
            Logger.logWarning("checkSelfPermission: " + throwable.getMessage());
        }
        return res;
    }

    public static boolean hasFINEPermission(Context context) {
        return checkPermission(context, Permission.FINE_LOCATION.getValue());
    }

    public static boolean hasCOARSEPermission(Context context) {
        return checkPermission(context, Permission.COARSE_LOCATION.getValue());
    }

    public static boolean hasStoragePermission(Context context) {
        return checkPermission(context, Permission.WRITE_STORAGE.getValue());
    }

    public static boolean hasLocationPermission(Context context) {
        // True if either location grant is held; coarse is checked only when fine is absent.
        return hasFINEPermission(context) || hasCOARSEPermission(context);
    }

    /**
     * Starts the permission request activity for the given permission.
     *
     * @param context context used to start activity. Should not be null.
     */
    public static void requestPermission(Context context, Permission permission, int requestCode) {
        // The intent carries the permission string and the caller's requestCode, which the
        // activity echoes back in its result broadcast.
        Intent intent = RequestPermissionActivity.createIntent(context, permission, requestCode);

        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws
        // on Android, so application or service contexts need the flag.
        if (!(context instanceof Activity)) {
            // If context is not an activity, should make new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Start permission request activity.
        context.startActivity(intent);
    }

    /**
     * checks whether manifest includes required permission
     */
    public static boolean manifestIncludesPermission(Context context, String requiredPermissionName) {
        PackageInfo packageInfo = null;
        try {
            // GET_PERMISSIONS is required, or requestedPermissions is left null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            AdSdkLogger.logDebug("e: " + e.getMessage());
        }


        // False when the package lookup failed or the app requests no permissions; otherwise an
        // exact string match against the requested list.
        if (packageInfo != null) {
            if (packageInfo.requestedPermissions != null) {
                List<String> permissionsList = Arrays.asList(packageInfo.requestedPermissions);
                return permissionsList.contains(requiredPermissionName);
            }
        }
        return false;
    }

    /**
     * checks whether manifest includes fine location permission
     */
    public static boolean manifestIncludesFineLocation(Context context) {
        return manifestIncludesPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checks that Bluetooth and Bluetooth admin permissions are declared in the manifest and granted
     */
    public static boolean isBluetoothAndAdminPermission(Context context) {
        // All three checks always run; the result is true only when both permissions are declared
        // and both are granted at runtime.
        boolean manifestIncludesBluetoothAndAdmin = manifestIncludesBluetoothAndAdmin(context);
        boolean hasBluetooth = checkPermission(context, Manifest.permission.BLUETOOTH);
        boolean hasBluetoothAdmin = checkPermission(context, Manifest.permission.BLUETOOTH_ADMIN);

        return manifestIncludesBluetoothAndAdmin && hasBluetooth && hasBluetoothAdmin;
    }

    /**
     * checks whether manifest includes Bluetooth and BluetoothAdmin request
     */
    public static boolean manifestIncludesBluetoothAndAdmin(Context context) {
        boolean hasBluetooth = manifestIncludesPermission(context, Manifest.permission.BLUETOOTH);
        boolean hasBluetoothAdmin = manifestIncludesPermission(context, Manifest.permission.BLUETOOTH_ADMIN);

        return hasBluetooth && hasBluetoothAdmin;
    }
}
