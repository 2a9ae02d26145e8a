package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame layout that tells a listener its measured size each time it is measured.
 */
public class LFrameLayout extends FrameLayout {

    public interface MeasureListener {
        void onMeasureFinished(int width, int height);
    }

    private MeasureListener measureListener;

    public LFrameLayout(Context context) {
        super(context);
    }

    public LFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMeasureListener(MeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measureListener != null) {
            measureListener.onMeasureFinished(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
