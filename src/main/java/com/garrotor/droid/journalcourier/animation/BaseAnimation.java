package com.garrotor.droid.journalcourier.animation;

import android.graphics.Camera;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

/**
 * Base of the top bar's flip animations: a quarter turn about the X axis through the view's centre, done with a
 * {@link Camera} by the subclasses.
 */
public class BaseAnimation extends Animation {

    private static final long DURATION_MS = 400;
    private static final float DEGREES = 90;

    protected Camera camera;
    protected float centerX;
    protected float centerY;

    public BaseAnimation() {
        setDuration(DURATION_MS);
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
        centerX = width / 2f;
        centerY = height / 2f;
    }

    protected float getDegrees() {
        return DEGREES;
    }
}
