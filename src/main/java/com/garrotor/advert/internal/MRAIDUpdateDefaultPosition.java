package com.garrotor.advert.internal;

import android.view.ViewTreeObserver;

import com.garrotor.advert.AdView;

import java.lang.ref.WeakReference;

/**
 * Listens for changes in the layout of the view associated with an ad. This occurs when changing orientation, a keyboard showing/hiding etc.
 */
public class MRAIDUpdateDefaultPosition implements ViewTreeObserver.OnGlobalLayoutListener {
    private final DelayedViewTask updateTask;

    public MRAIDUpdateDefaultPosition(AdView adView) {
        final WeakReference<AdView> adRef = new WeakReference<AdView>(adView);
        updateTask = new DelayedViewTask(adView) {
            @Override
            protected void runTask() {
                // The AdView is reached only through the weak reference, so a collected view or
                // one without a bridge makes this a no-op. Each layout pass just calls schedule().
                AdView view = adRef.get();
                if (view != null) {
                    MRAIDBridge bridge = view.getMraidBridge();
                    if (bridge != null) {
                        bridge.updateDefaultPosition();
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
