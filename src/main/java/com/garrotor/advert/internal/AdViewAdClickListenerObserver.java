package com.garrotor.advert.internal;

import com.garrotor.advert.AdClickedListener;

/**
 * Follows the click listener set on an ad view (the expanded ad keeps using the current one).
 */
public interface AdViewAdClickListenerObserver {
    void update(AdClickedListener listener);
}
