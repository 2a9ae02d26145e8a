/*
 * Switches between its first two children by running paired flip animations, and tracks which
 * child is shown. Each show method returns false and does nothing when there are too few children,
 * when the target is already shown, or while an animation runs. An animated switch sets both
 * progress flags and calls showChild. That starts an in animation and an out animation, and the
 * end of each clears one flag, so a new switch is accepted only after both have ended. The
 * non-animated variants set visibility and enabled state directly.
 */
package com.garrotor.droid.journalcourier.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssRelativeLayout;

public class AnimRelativeLayout extends CssRelativeLayout {

    /**
     * Index of the child being shown, 0 or 1; it changes when a switch starts, before its
     * animation runs.
     */
    private int displayedChild = 0;

    /**
     * Both flags are set together when a switch starts, and each is cleared by the end of its own
     * animation; while either is true, every show method is refused.
     */
    private boolean animationInProgress = false;
    private boolean animationOutProgress = false;

    public AnimRelativeLayout(final Context context) {
        super(context);
    }

    public AnimRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean isAnimationInProgress() {
        return animationInProgress || animationOutProgress;
    }

    public boolean showFirstWithoutAnimation() {
        Logger.logDebug("AnimRelativeLayout showFirstWithoutAnimation()");

        boolean ret = true;

        // Requires at least two children, the second child currently shown, and no animation
        // running.
        if (getChildCount() >= 2 && displayedChild != 0 && !isAnimationInProgress()) {
            // reseting the displayed child
            displayedChild = 0;
            final View visibleV = getChildAt(displayedChild);
            // Visibility and enabled state are restored because an animated switch disables the
            // outgoing child.
            visibleV.setVisibility(View.VISIBLE);
            visibleV.setEnabled(true);

            // hiding the not visible child
            getChildAt(1).setVisibility(View.INVISIBLE);
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean showFirst() {
        Logger.logDebug("AnimRelativeLayout showFirst()");

        boolean ret = true;

        if (getChildCount() >= 2 && displayedChild != 0 && !isAnimationInProgress()) {
            animationInProgress = true;
            animationOutProgress = true;

            // The outgoing index is fixed at 1, so this always flips from child 1 to child 0.
            final int out = 1;
            displayedChild = 0;
            final int in = displayedChild;
            showChild(out, in);
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean showSecondWithoutAnimation() {
        Logger.logDebug("AnimRelativeLayout showSecondWithoutAnimation()");
        boolean ret = true;

        if (getChildCount() >= 2 && displayedChild != 1 && !isAnimationInProgress()) {
            // reseting the displayed child
            displayedChild = 1;
            // Child 0 is hidden and child 1 is shown and enabled, mirroring
            // showFirstWithoutAnimation.
            getChildAt(0).setVisibility(View.INVISIBLE);
            final View visibleV = getChildAt(displayedChild);
            visibleV.setVisibility(View.VISIBLE);
            visibleV.setEnabled(true);
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean showSecond() {
        Logger.logDebug("AnimRelativeLayout showSecond()");

        boolean ret = true;

        if (getChildCount() >= 2 && displayedChild != 1 && !isAnimationInProgress()) {
            animationInProgress = true;
            animationOutProgress = true;

            final int out = 0;
            displayedChild = 1;
            final int in = displayedChild;
            showChild(out, in);
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean showNext() {
        Logger.logDebug("AnimRelativeLayout showNext()");

        boolean ret = true;
        final int count = getChildCount();

        // Unlike the other switches, this needs exactly two children; the index wraps, e.g. 1
        // becomes 2, which is >= 2, so it resets to 0.
        if (!isAnimationInProgress() && count == 2) {
            animationInProgress = true;
            animationOutProgress = true;

            final int out = displayedChild;
            displayedChild++;
            if (displayedChild >= count) {
                displayedChild = 0;
            }
            final int in = displayedChild;
            showChild(out, in);
        } else {
            ret = false;
        }
        return ret;
    }


    /**
     * The animations depend only on the outgoing index: out 0 pairs an incoming BottomRotateUp
     * with an outgoing RotateUp, and out 1 pairs an incoming RotateDown with an outgoing
     * BottomRotateDown.
     */
    private void showChild(final int out, final int in) {
        Logger.logDebug("AnimRelativeLayout showChild - current(" + out + "), next(" + in + ")");

        // Both children must be ViewGroups, or these casts throw ClassCastException.
        final ViewGroup outChild = (ViewGroup) getChildAt(out);
        final ViewGroup inChild = (ViewGroup) getChildAt(in);

        final Animation animIn = createInAnimation(out);
        final Animation animOut = createOutAnimation(out);

        // Both listeners do the same visibility work, so whichever animation ends first already
        // leaves the incoming child visible and the outgoing child hidden.
        animIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(final Animation animation) {
                animationInProgress = false;

                inChild.setVisibility(View.VISIBLE);
                outChild.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(final Animation animation) {
                // nothing to do
            }

            // During the animation both children are visible; the incoming child is enabled and
            // given focus, and the outgoing one is disabled so it ignores input.
            public void onAnimationStart(final Animation animation) {
                enableView(inChild);
                inChild.setVisibility(View.VISIBLE);

                disableView(outChild);
                outChild.setVisibility(View.VISIBLE);
            }
        });

        animOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(final Animation animation) {
                animationOutProgress = false;

                inChild.setVisibility(View.VISIBLE);
                outChild.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(final Animation animation) {
                // nothing to do
            }

            public void onAnimationStart(final Animation animation) {
                enableView(inChild);
                inChild.setVisibility(View.VISIBLE);

                disableView(outChild);
                outChild.setVisibility(View.VISIBLE);
            }
        });

        // The incoming animation starts before the outgoing one.
        inChild.startAnimation(animIn);
        outChild.startAnimation(animOut);
    }

    private void enableView(final View view) {
        view.setEnabled(true);
        // Moves focus to the view that is becoming active.
        view.requestFocus();
    }

    private void disableView(final View view) {
        view.setEnabled(false);
    }

    private Animation createOutAnimation(final int out) {
        BaseAnimation anim;
        if (out == 0) {
            Logger.logDebug("AnimRelativeLayout out animation = RotateUpAnimation");
            anim = new RotateUpAnimation();
        } else {
            Logger.logDebug("AnimRelativeLayout out animation = BottomRotateDownAnimation");
            anim = new BottomRotateDownAnimation();
        }
        return anim;
    }

    private Animation createInAnimation(final int out) {
        BaseAnimation anim;
        if (out == 0) {
            Logger.logDebug("AnimRelativeLayout in animation = BottomRotateUpAnimation");
            anim = new BottomRotateUpAnimation();
        } else {
            Logger.logDebug("AnimRelativeLayout in animation = RotateDownAnimation");
            anim = new RotateDownAnimation();
        }
        return anim;
    }
}
