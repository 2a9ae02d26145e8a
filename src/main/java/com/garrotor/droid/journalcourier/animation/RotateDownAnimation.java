/*
 * Builds each frame's transform for a rotation about the X axis that eases from +getDegrees() back
 * to 0. Before the rotation comes one Y translation of centerY*(1 - t), which shrinks to 0. The
 * transform is pivoted on the view center.
 */
package com.garrotor.droid.journalcourier.animation;

import android.graphics.Matrix;
import android.view.animation.Transformation;

/**
 * Rotate down animation
 * @class RotateDownAnimation
 */
public class RotateDownAnimation extends BaseAnimation {

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		float progress = 1 - interpolatedTime;

		final double angle = Math.PI * progress;
		// The PI factors cancel, leaving getDegrees()*(1 - t); e.g. at t = 1 the rotation is 0.
		final float radians = (float) (getDegrees() * angle / Math.PI);

		final Matrix matrix = t.getMatrix();
		camera.save();

		camera.translate(0, centerY * (1 - interpolatedTime), 0);

		camera.rotateX(radians);

		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
