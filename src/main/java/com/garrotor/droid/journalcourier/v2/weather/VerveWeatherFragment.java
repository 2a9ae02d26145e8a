/*
 * Base for weather screen fragments. It tracks the screen orientation across recreation, keeps a
 * custom location string (pseudoUrl) in saved state, swaps a progress view for a content view with
 * fades, and passes resume and activity-result events to a LocationDialogHandler. Subclasses
 * supply the views, the scroll view and the data loading through the abstract refresh and offset
 * methods. The handler is created in onVCreate, so onVResume and onVActivityResult depend on that
 * call having run first. onVSaveInstanceState writes two keys, and onVCreateView reads the same
 * two keys back.
 */
package com.garrotor.droid.journalcourier.v2.weather;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.LocationDialogHandler;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;

public abstract class VerveWeatherFragment extends VerveFragment implements WeatherDataListener {

    /**
     * Bundle key for the orientation at save time, so a recreated fragment can compare the old
     * orientation with the new one.
     */
    private static final String SAVED_ORIENTATION_PORTRAIT = "orientation_portrait";
    protected boolean isOrientationNowPortrait;
    /**
     * Set only when a saved bundle exists: taken from the bundle, or copied from the current
     * orientation if the key is absent. On a fresh start it keeps its default of false.
     */
    protected boolean isOrientationPreviousPortrait;

    protected boolean isPaused = false;
    /**
     * Starts true, so a first setContentShown(true) does nothing; only a change of value runs the
     * animations.
     */
    protected boolean contentShown = true;

    protected View progressContainer;
    protected View contentContainer;

    private final String SAVED_STATE_CUSTOM_LOCATION = "SAVED_STATE_CUSTOM_LOCATION";
    /**
     * Assigned by subclasses and may stay null; getViewForTouchInteraction returns it, and
     * WeatherActivity passes it to the banner ad as its touch view.
     */
    protected ScrollView forecastScrollView = null;
    /**
     * Last offset passed to setOffsets, cached so setScrollableOffset can skip repeated values.
     */
    protected int scrollableOffset = 0;
    /**
     * Custom location string; null or empty means none (see isPseudoUrl). It survives recreation
     * through the saved bundle.
     */
    protected String pseudoUrl = null;
    LocationDialogHandler locationDialogHandler;

    public View getViewForTouchInteraction() {
        return forecastScrollView;
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        locationDialogHandler = new LocationDialogHandler();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The current orientation is recorded each time the view is created, before the saved one
        // is read for comparison.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isOrientationNowPortrait = true;
        } else {
            isOrientationNowPortrait = false;
        }
        // restore previously saved bundle elements
        if (null != savedInstanceState) {
            // orientation - check if orientation changed from previous
            if (savedInstanceState.containsKey(SAVED_ORIENTATION_PORTRAIT))
                isOrientationPreviousPortrait = savedInstanceState.getBoolean(SAVED_ORIENTATION_PORTRAIT);
            else
                isOrientationPreviousPortrait = isOrientationNowPortrait;

            if (savedInstanceState.containsKey(SAVED_STATE_CUSTOM_LOCATION)) {
                pseudoUrl = savedInstanceState.getString(SAVED_STATE_CUSTOM_LOCATION);
            }
        }
        // The base builds no view of its own; it only restores state and returns null.
        return null;
    }

    /**
     * shown=true fades progress out and content in; false does the reverse. A call with the
     * current value does nothing. If one container is null, only the other one changes.
     */
    protected void setContentShown(boolean shown) {
        if (contentShown != shown) {
            contentShown = shown;
            if (shown) {
                if (null != progressContainer) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                    progressContainer.setVisibility(View.GONE);
                }
                if (null != contentContainer) {
                    contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                    contentContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != progressContainer) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
                    progressContainer.setVisibility(View.VISIBLE);
                }
                if (null != contentContainer) {
                    contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
                    contentContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);
        // The orientation at save time becomes isOrientationPreviousPortrait after recreation.
        // pseudoUrl is written even when it is null.
        outState.putBoolean(SAVED_ORIENTATION_PORTRAIT, isOrientationNowPortrait);
        outState.putString(SAVED_STATE_CUSTOM_LOCATION, pseudoUrl);
    }

    public abstract void refreshWeatherData();

    /**
     * Only a changed offset reaches setOffsets. For example, calling with 40 twice invokes
     * setOffsets(40) once, and calling with 0 first does nothing because the field starts at 0.
     */
    public void setScrollableOffset(int offset) {
        if (offset != scrollableOffset) {
            scrollableOffset = offset;
            setOffsets(offset);
        }
    }

    public void setPseudoUrl(String url) {
        pseudoUrl = url;
    }

    /**
     * True for any non-empty string; both null and "" count as no custom location.
     */
    protected boolean isPseudoUrl() {
        return !TextUtils.isEmpty(pseudoUrl);
    }

    protected abstract void refreshView();

    protected abstract void refreshData(boolean forceLoad);

    protected abstract void setOffsets(int offset);

    @Override
    public void onVResume() {
        super.onVResume();
        // Relies on locationDialogHandler having been created in onVCreate.
        locationDialogHandler.handleLocation(getActivity());
    }

    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler sees the result before the superclass does.
        locationDialogHandler.handleActivityResult(requestCode, resultCode, data);
        super.onVActivityResult(requestCode, resultCode, data);
    }
}
