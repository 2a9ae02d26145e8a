package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import com.garrotor.advert.internal.mraidtypes.OrientationProperties;
import com.garrotor.advert.internal.mraidtypes.OrientationPropertiesListener;

import java.lang.ref.WeakReference;

/**
 * Applies the ad's MRAID orientation properties to the host activity's requested orientation.
 */
public class MRAIDOrientationHandler implements OrientationHandlerInterface, OrientationPropertiesListener {

    private final Activity activity;
    private final MRAIDBridge bridge;

    /**
     * Creates the orientation handler.
     *
     * @param activity the host activity
     */
    public MRAIDOrientationHandler(Activity activity, MRAIDBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        bridge.setOrientationPropertiesListener(new WeakReference<OrientationPropertiesListener>(this));
    }

    @Override
    public void checkOrientation() {
        OrientationProperties orientationProperties = bridge.getOrientationPropertiesObj();
        // NONE leaves whatever orientation was requested earlier unchanged.
        OrientationProperties.Orientation orientation = orientationProperties.getForceOrientation();
        switch (orientation) {
            case LANDSCAPE:
                Logger.logDebug("MRAID ExpandedAd force orientation LANDSCAPE");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                Logger.logDebug("MRAID ExpandedAd force orientation PORTRAIT");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case NONE:
            default:
                Logger.logDebug("MRAID ExpandedAd force orientation NONE");
                break;
        }

    }

    @Override
    public void orientationPropertiesChanges(OrientationProperties orientationProperties) {
        Logger.logDebug("MRAID ExpandedAd allow orientation: " + orientationProperties.isAllowOrientationChange() + ", force: " + orientationProperties.getForceOrientation());
        // A forced orientation wins over allowOrientationChange.
        if (orientationProperties.getForceOrientation() != OrientationProperties.Orientation.NONE) {
            checkOrientation();
        } else {
            if (orientationProperties.isAllowOrientationChange()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // get the current display rotation; without it, Integer.MAX_VALUE is used

                boolean api9OrUp = (Build.VERSION.SDK_INT >= 8);
                // Surface constants: ROTATION_0 = 0, ROTATION_90 = 1, ROTATION_180 = 2,
                // ROTATION_270 = 3.
                int rotation = api9OrUp ? activity.getWindowManager().getDefaultDisplay().getRotation() : Integer.MAX_VALUE;

                // first we lock to the current orientation
                applyRotationLock(rotation, Surface.ROTATION_90);

                // if the rotation changed after locking, lock again using 270 as the backup value
                if (api9OrUp) {
                    // Compared with the rotation read before locking; the second pass reuses that
                    // old value, now with 270 as the matching alternative.
                    if (activity.getWindowManager().getDefaultDisplay().getRotation() != rotation) {
                        applyRotationLock(rotation, Surface.ROTATION_270);
                    }
                }
            }
        }
    }

    /**
     * Rotation 0 or backupRotationValue locks the plain orientation of the current configuration;
     * any other value locks its reverse. Example: portrait with rotation 2 locks reverse portrait;
     * landscape with rotation 1 and backup ROTATION_90 locks plain landscape. Integer.MAX_VALUE
     * never matches, so it takes the reverse path.
     */
    private void applyRotationLock(int rotation, int backupRotationValue) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // within portrait mode
            if ((rotation == 0) || (rotation == backupRotationValue)) {
                // rotation 0 or the backup value: lock to regular portrait
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // lock to reverse portrait
                lockReversePortrait();
            }
        } else {
            // we are in landscape mode
            if ((rotation == 0) || (rotation == backupRotationValue)) {
                // rotation 0 or the backup value: lock to regular landscape
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                // lock to reverse landscape
                lockReverseLandscape();
            }
        }
    }

    /**
     * The reverse constants exist from API 9; below that the plain orientation is the closest
     * choice.
     */
    @SuppressLint("InlinedApi")
    private void lockReverseLandscape() {
        // check if we can go to API >= 9
        if (Build.VERSION.SDK_INT >= 9) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            // can't do anything here, just lock to landscape
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @SuppressLint("InlinedApi")
    private void lockReversePortrait() {
        // check if we can go to API >= 9
        if (Build.VERSION.SDK_INT >= 9) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            // can't do anything here, just lock to portrait
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
