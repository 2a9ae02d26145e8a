package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Listens for scroll events on the view associated with an ad and reports the view's visibility to the MRAID bridge.
 */
public class MRAIDViewScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final DelayedViewTask updateTask;

    public MRAIDViewScrollListener(AdView adView) {
        final WeakReference<AdView> adRef = new WeakReference<AdView>(adView);
        updateTask = new DelayedViewTask(adView) {
            @Override
            protected void runTask() {
                // Reports the view's visibility flag (VISIBLE, INVISIBLE or GONE), not how much of
                // it is on screen. A collected view or missing bridge makes this a no-op.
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
    public void onScrollChanged() {
        updateTask.schedule();
    }
}
