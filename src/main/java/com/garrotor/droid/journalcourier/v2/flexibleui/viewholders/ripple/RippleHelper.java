package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ripple;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

/**
 * Gives a view a background that shows its pressed state: a ripple over the normal and pressed drawables from
 * Lollipop on, a plain state list before.
 */
public class RippleHelper {

    private RippleHelper() {
    }

    /**
     * @param normal      background when not pressed
     * @param pressed     background while pressed
     * @param mask        bounds of the ripple, null for the view's bounds
     * @param rippleColor colour of the ripple
     * @param view        the view to give the background
     */
    public static void applyRipple(Drawable normal, Drawable pressed, Drawable mask, int rippleColor, View view) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, pressed);
        states.addState(new int[]{}, normal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), states, mask));
        } else {
            view.setBackgroundDrawable(states);
        }
    }

    /**
     * The app's ripple on plain colours: the pressed colour ripples over the normal one.
     */
    public static void applyVerveRipple(int normalColor, int pressedColor, View view) {
        applyRipple(new RoundRectangleDrawable(normalColor, 0, 0f, 0f), new RoundRectangleDrawable(pressedColor, 0, 0f, 0f),
                null, pressedColor, view);
    }
}
