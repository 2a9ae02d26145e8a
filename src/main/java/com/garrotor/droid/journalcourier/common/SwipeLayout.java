package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row with a part behind it (its first child, such as a delete button at the right) that the front part (its last
 * child) slides left to uncover.
 */
public class SwipeLayout extends FrameLayout {

    public static final int STATUS_CLOSED = 0;
    public static final int STATUS_MOVING = 1;
    public static final int STATUS_OPEN = 2;

    private static final long ANIMATION_MS = 200;

    private int openStatus = STATUS_CLOSED;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return {@link #STATUS_CLOSED}, {@link #STATUS_MOVING} or {@link #STATUS_OPEN}
     */
    public int getOpenStatus() {
        return openStatus;
    }

    public void open() {
        if (getChildCount() > 1) {
            slide(-getChildAt(0).getWidth(), STATUS_OPEN);
        }
    }

    public void close() {
        if (getChildCount() > 1) {
            slide(0, STATUS_CLOSED);
        }
    }

    private void slide(float translationX, final int endStatus) {
        View surface = getChildAt(getChildCount() - 1);
        openStatus = STATUS_MOVING;
        surface.animate().translationX(translationX).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                openStatus = endStatus;
            }
        });
    }
}
