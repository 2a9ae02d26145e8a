/*
 * Runs short view animations: a horizontal slide by a fifth of the display width, and a 1.0 to 1.5
 * scale around the view's center. The slide methods build a TranslateAnimation whose end callback
 * moves the view's real layout by the same offset, so the view stays where the animation left it,
 * and then call the caller's listener. The scale methods instead use fill-after to hold the last
 * frame, leaving layout untouched.
 */
package com.garrotor.droid.journalcourier.v2.wdt.helpers;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class AnimationHelper {

    private static final int TRANSFORMATION_ANIMATION_DURATION = 250;
    private static final int SCALE_ANIMATION_DURATION = 500;
    /**
     * Read from the system display metrics once, when the class loads, and not updated later. For
     * a 1080-pixel-wide display the offset is 216 pixels, and integer division drops any
     * remainder.
     */
    private static final int TRANSLATION_OFFSET = Resources.getSystem().getDisplayMetrics().widthPixels/5;

    public interface EndAnimationListener {
        void onAnimationEnd();
    }

    private enum TranslationType {
        OPEN, CLOSE;
    }

    private enum ScaleType {
        ENLARGE, SHRINK;
    }

    public static void applyOpenTranslationAnimation(View view, EndAnimationListener listener) {
        view.startAnimation(createTranslationAnimation(TranslationType.OPEN, listener, new WeakReference<View>(view)));
    }

    public static void applyCloseTranslationAnimation(View view, EndAnimationListener listener) {
        view.startAnimation(createTranslationAnimation(TranslationType.CLOSE, listener, new WeakReference<View>(view)));
    }

    public static void applyEnlargeAnimation(ImageView view) {
        view.startAnimation(createScaleAnimation(ScaleType.ENLARGE));
    }

    public static void applyShrinkAnimation(ImageView view) {
        view.startAnimation(createScaleAnimation(ScaleType.SHRINK));
    }

    /**
     * OPEN slides left by the offset and CLOSE slides right; the Y offset is 0 for both. The view
     * is held through a weak reference, so the pending listener does not keep it alive.
     */
    private static TranslateAnimation createTranslationAnimation(final TranslationType transformationType,
                                                           final EndAnimationListener listener, final WeakReference<View> viewWeakReference) {

        TranslateAnimation animation;

        if(transformationType == TranslationType.OPEN) {
            animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
                    -TRANSLATION_OFFSET, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        } else {
            animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
                    TRANSLATION_OFFSET, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        }

        animation.setDuration(TRANSFORMATION_ANIMATION_DURATION);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the view has already been collected, neither the layout shift nor the
                // caller's listener runs.
                if (viewWeakReference != null && viewWeakReference.get() != null) {
                    View view = viewWeakReference.get();
                    int left = view.getLeft();
                    int top = view.getTop();
                    int right = view.getRight();
                    int bottom = view.getBottom();

                    // Both edges move together, so the width is kept: with an offset of 216, OPEN
                    // on a view at left 0, right 500 ends at left -216, right 284.
                    if (transformationType == TranslationType.OPEN) {
                        view.layout(left - TRANSLATION_OFFSET, top, right - TRANSLATION_OFFSET, bottom);
                    } else {
                        view.layout(left + TRANSLATION_OFFSET, top, right + TRANSLATION_OFFSET, bottom);
                    }

                    // The listener runs only after the layout has moved, so it sees the final
                    // position.
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        return animation;
    }


    /**
     * ENLARGE scales from 1.0 to 1.5 and SHRINK from 1.5 to 1.0 on both axes, pivoting at the
     * view's center (0.5 relative to itself).
     */
    private static ScaleAnimation createScaleAnimation(ScaleType scaleType) {
        ScaleAnimation animation;
        if(scaleType == ScaleType.ENLARGE) {
            animation = new ScaleAnimation((float) 1.0, (float) 1.5, (float) 1.0, (float) 1.5, ScaleAnimation.RELATIVE_TO_SELF, (float) 0.5, ScaleAnimation.RELATIVE_TO_SELF, (float) 0.5);

        } else {
            animation = new ScaleAnimation((float) 1.5, (float) 1.0, (float) 1.5, (float) 1.0, ScaleAnimation.RELATIVE_TO_SELF, (float) 0.5, ScaleAnimation.RELATIVE_TO_SELF, (float) 0.5);
        }

        animation.setDuration(SCALE_ANIMATION_DURATION);
        // Keeps the final scale after the animation ends, because scaling never changes layout;
        // SHRINK after ENLARGE brings the view back to its normal size.
        animation.setFillAfter(true);
        return animation;
    }
}
