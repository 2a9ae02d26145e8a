/*
 * A CSS-styled relative layout that ignores input while it is disabled.
 */
package com.garrotor.droid.journalcourier.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssRelativeLayout;

public class AnimChildRelativeLayout extends CssRelativeLayout {

    public AnimChildRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimChildRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimChildRelativeLayout(final Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // When disabled, reports the touch as consumed without passing it on to any child; when
        // enabled, dispatches as usual.
        return !isEnabled() || super.dispatchTouchEvent(ev);
    }
}
