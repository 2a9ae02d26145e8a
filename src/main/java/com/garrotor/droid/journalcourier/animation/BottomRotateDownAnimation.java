/*
 * Builds each frame's transform for a rotation about the X axis that goes from 0 to -getDegrees()
 * as time goes from 0 to 1. The Y translation -centerY*progress is applied both before and after
 * the rotation. The pre- and post-translation make the camera transform act around (centerX,
 * centerY).
 */
package com.garrotor.droid.journalcourier.animation;

import android.graphics.Matrix;
import android.view.animation.Transformation;

/**
 * Bottom rotate down animation
 * @class BottomRotateDownAnimation
 */
public class BottomRotateDownAnimation extends BaseAnimation {

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		float progress = interpolatedTime;

		final double angle = Math.PI * progress;
		// The PI factors cancel, leaving -getDegrees()*progress; e.g. with 90 degrees at progress
		// 0.5 this is -45.
		final float radians = (float) (-getDegrees() * angle / Math.PI);

		final Matrix matrix = t.getMatrix();
		camera.save();

		camera.translate(0, -centerY * progress, 0);

		camera.rotateX(radians);

		camera.translate(0, -centerY * progress, 0);

		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
