/*
 * Builds each frame's transform for a rotation about the X axis that grows from 0 to
 * +getDegrees(). Before the rotation comes one Y translation of centerY*t, which grows from 0 to
 * centerY. The transform is pivoted on the view center.
 */
package com.garrotor.droid.journalcourier.animation;

import android.graphics.Matrix;
import android.view.animation.Transformation;

/**
 * Rotate up animation
 * @class RotateUpAnimation
 */
public class RotateUpAnimation extends BaseAnimation {

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		float progress = interpolatedTime;

		final double angle = Math.PI * progress;
		// The PI factors cancel, leaving getDegrees()*t; e.g. at t = 0.5 with 90 degrees this is
		// 45.
		final float radians = (float) (getDegrees() * angle / Math.PI);

		final Matrix matrix = t.getMatrix();
		camera.save();

		camera.translate(0, (centerY * progress), 0);

		camera.rotateX(radians);

		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
