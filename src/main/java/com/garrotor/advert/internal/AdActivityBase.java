package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * What {@link com.garrotor.advert.AdActivity} delegates to: the activity's callbacks, with the activity and the data
 * the intent carried. The base keeps the activity as it is; subclasses lay out an ad.
 */
public class AdActivityBase {

    private Activity activity;
    private Object intentData;

    private final OrientationHandlerInterface noOrientationChange = new OrientationHandlerInterface() {
        @Override
        public void checkOrientation() {
            Logger.logDebug("AdActivity keeps its orientation");
        }
    };

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setIntentData(Object intentData) {
        this.intentData = intentData;
    }

    public Object getIntentData() {
        return intentData;
    }

    public void onCreate(Bundle savedInstanceState) {
        Logger.logDebug("AdActivity created: " + getClass().getSimpleName());
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString("adActivityClassName", getClass().getName());
    }

    public void onStart() {
        Logger.logDebug("AdActivity started: " + getClass().getSimpleName());
    }

    public void onRestart() {
        Logger.logDebug("AdActivity restarted: " + getClass().getSimpleName());
    }

    public void onResume() {
        Logger.logDebug("AdActivity resumed: " + getClass().getSimpleName());
    }

    public void onPause() {
        Logger.logDebug("AdActivity paused: " + getClass().getSimpleName());
    }

    public void onStop() {
        Logger.logDebug("AdActivity stopped: " + getClass().getSimpleName());
    }

    public void onDestroy() {
        Logger.logDebug("AdActivity destroyed: " + getClass().getSimpleName());
    }

    public void onConfigurationChanged(Configuration newConfig) {
        getOrientationHandler().checkOrientation();
    }

    /** @return true when the key was handled here */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** @return true when the touch was handled here */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void finish() {
        Logger.logDebug("AdActivity finishing: " + getClass().getSimpleName());
    }

    /** A system service of the delegate's own, or null to use the activity's. */
    public Object getSystemService(String name) {
        return null;
    }

    public OrientationHandlerInterface getOrientationHandler() {
        return noOrientationChange;
    }
}
