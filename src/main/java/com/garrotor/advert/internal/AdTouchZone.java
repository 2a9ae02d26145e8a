package com.garrotor.advert.internal;

import android.graphics.Point;

import com.garrotor.advert.Size;

/**
 * A region (dp) in which touches on the ad are ignored.
 */
public class AdTouchZone {

    private final Point origin;
    private final Size size;

    public AdTouchZone(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }

    public Point getOrigin() {
        return origin;
    }

    public Size getSize() {
        return size;
    }
}
