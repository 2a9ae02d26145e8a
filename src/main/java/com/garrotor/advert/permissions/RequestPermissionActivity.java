/*
 * Asks the user for one runtime permission and reports the outcome. onCreate finishes at once with
 * RESULT_OK if the permission is already granted. Otherwise, on Android 6.0+, it may show an
 * explanation dialog before calling the system request with a fixed code.
 * onRequestPermissionsResult broadcasts the outcome locally with the caller's request code and
 * then finishes. The SDK's in-progress flag is set around the system request through reflection.
 */
package com.garrotor.advert.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.Utils;

import java.lang.reflect.Method;

public class RequestPermissionActivity extends AppCompatActivity {
    public static final String EXTRA_PERMISSION_NAME = "RequestPermissionActivity.PermissionName";
    private static final String EXTRA_REQUEST_CODE_KEY = "RequestPermissionActivity.RequestCode";
    /**
     * Action of the local broadcast sent on grant or denial; its extras are
     * BROADCAST_EXTRA_RESULT, a boolean, and BROADCAST_EXTRA_REQUEST_CODE, the caller's code.
     */
    public static final String BROADCAST_PERMISSION_CHANGED = "RequestPermissionActivity.Broadcast";
    public static final String BROADCAST_EXTRA_RESULT = "RequestPermissionActivity.BroadCast.Result";
    public static final String BROADCAST_EXTRA_REQUEST_CODE = "RequestPermissionActivity.BroadCast.RequestCode";

    /**
     * The caller's code from the intent, defaulting to 0, and only echoed in the broadcast; the
     * system request always uses PERMISSION_REQUEST_CODE.
     */
    private int requestCode;
    private String permissionName;

    /**
     * Request code used for the system permission request
     */
    private static final int PERMISSION_REQUEST_CODE = 123;

    public static Intent createIntent(Context context, Permission permission, int requestCode) {
        Intent i = new Intent(context, RequestPermissionActivity.class);
        i.putExtra(EXTRA_PERMISSION_NAME, permission.getValue());
        i.putExtra(EXTRA_REQUEST_CODE_KEY, requestCode);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AlertDialog.Builder builder = null;
        super.onCreate(savedInstanceState);

        requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE_KEY, 0);
        permissionName = getIntent().getStringExtra(EXTRA_PERMISSION_NAME);

        // An already granted permission finishes with RESULT_OK and sends no broadcast.
        if (hasPermission(permissionName)) {
            finishGranted();
        } else {
            // Set first, so that any exit before a result reports cancellation.
            setResult(Activity.RESULT_CANCELED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // For Android 6.0 and above, if the system suggests showing a rationale,
                // show an explanation popup before requesting the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {

                    String title = null;
                    String message = null;

                    // Only location and storage permissions have explanation texts; for any other
                    // permission message stays null and no dialog is built.
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName) ||
                            Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissionName)) {

                        title = Utils.getResString(this, "location_permission_explanation_title");
                        message = Utils.getResString(this, "location_permission_explanation_message");

                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {

                        title = Utils.getResString(this, "storage_permission_explanation_title");
                        message = Utils.getResString(this, "storage_permission_explanation_message");
                    }

                    // A dialog is built only when the message resource resolved to non-empty text,
                    // and the title is optional. The dialog cannot be dismissed by cancelling;
                    // only its OK button leads on, and it starts the system request.
                    if (!TextUtils.isEmpty(message)) {
                        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        if (!TextUtils.isEmpty(title))
                            builder.setTitle(title);

                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.permission_explanation_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        requestPermissionByName(permissionName);
                                    }
                                });
                    }
                }
            }

            // If no permission explanation dialog was built -> show permission request
            if (builder != null)
                builder.show();
            else
                requestPermissionByName(permissionName);
        }
    }

    @Override
    public void onBackPressed() {
        // Ends the activity as denied but, unlike onPermissionDenied, sends no broadcast.
        finishDenied();
    }

    private void finishGranted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void finishDenied() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes every finish, granted or denied, close without a
        // transition.
        overridePendingTransition(0, 0);
    }

    private boolean hasPermission(String permissionName) {
        return PermissionHelper.checkPermission(getApplicationContext(), permissionName);
    }

    private boolean requestPermissionByName(String permissionName) {
        return requestPermission(Permission.fromValue(permissionName));
    }

    /**
     * Returns true only when the permission is already held; false means the system dialog was
     * started and the answer arrives in onRequestPermissionsResult.
     */
    private boolean requestPermission(Permission permission) {
        boolean success = false;
        if (!PermissionHelper.checkPermission(this, permission.getValue())) {
            setSdkRequestInProgress(true);
            ActivityCompat.requestPermissions(this, new String[] {permission.getValue() }, PERMISSION_REQUEST_CODE);
        } else
            success = true;

        return success;
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleared before the code check, so the flag drops even for an unrelated request code.
        setSdkRequestInProgress(false);
        if (PERMISSION_REQUEST_CODE == requestCode) {
            // An empty grantResults counts as denial; if permissions is also empty, the name read
            // in onCreate is used.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(Permission.fromValue(permissions[0]));
                } else {
                    onPermissionDenied(Permission.fromValue(permissions[0]));
                }
            } else {
                if (permissions.length >= 1)
                    onPermissionDenied(Permission.fromValue(permissions[0]));
                else
                    onPermissionDenied(Permission.fromValue(permissionName));
            }
        }
    }

    private void broadcastResult(boolean successful) {
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(createResultIntent(successful));
    }

    private Intent createResultIntent(boolean successful) {
        Intent intent = new Intent(BROADCAST_PERMISSION_CHANGED);
        intent.putExtra(BROADCAST_EXTRA_RESULT, successful);
        intent.putExtra(BROADCAST_EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }

    private void onPermissionGranted(Permission permission) {
        AdSdkLogger.logDebug("Permission granted: " + permission.getValue());
        broadcastResult(true);
        finishGranted();
    }

    private void onPermissionDenied(Permission permission) {
        AdSdkLogger.logDebug("Permission denied: " + permission.getValue());
        broadcastResult(false);
        finishDenied();
    }

    private void setSdkRequestInProgress(boolean inProgress) {
        try {
            VerveAdSDK sdk = VerveAdSDK.instance();
            if (sdk != null) {
                // Looks up the method by name with a boolean parameter on the SDK instance's
                // class, makes it accessible and invokes it; any failure is only logged.
                Method setter = sdk.getClass().getDeclaredMethod("setPermissionRequestInProgress", Boolean.TYPE);
                setter.setAccessible(true);
                setter.invoke(sdk, inProgress);
            }
        } catch (Exception error) {
            // non critical if fails
            AdSdkLogger.logError("setPermissionRequestInProgress, error: " + error.getMessage());
        }
    }
}
