package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Keeps the click listener of the ad view an expanded ad came from.
 */
public class ExpandedAdClickListenerObserver implements AdViewAdClickListenerObserver {

    private AdClickedListener listener;

    public ExpandedAdClickListenerObserver(AdClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(AdClickedListener listener) {
        this.listener = listener;
    }

    public AdClickedListener getListener() {
        return listener;
    }
}
