/*
 * On each global layout pass, schedules a task that reports the ad view's current visibility to
 * its MRAID bridge.
 */
package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Reports the visibility of the view associated with an ad to the MRAID bridge whenever the layout changes.
 */
public class MRAIDVisibilityCheck implements ViewTreeObserver.OnGlobalLayoutListener {
    private final DelayedViewTask updateTask;

    public MRAIDVisibilityCheck(AdView adView) {
        final WeakReference<AdView> adRef = new WeakReference<AdView>(adView);
        updateTask = new DelayedViewTask(adView) {
            @Override
            protected void runTask() {
                // The view is read through the weak reference; if it has been collected or has no
                // bridge yet, the report is skipped.
                AdView view = adRef.get();
                if (view != null) {
                    MRAIDBridge bridge = view.getMraidBridge();
                    if (bridge != null) {
                        bridge.appOnAdViewVisibilityChanged(view.getVisibility());
                    }
                }
            }
        };
    }

    @Override
    public void onGlobalLayout() {
        updateTask.schedule();
    }
}
