package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The caption panel of the gallery: its children drawn over a translucent dark background.
 */
public class TransparentPanel extends LinearLayout {

    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panelRect = new RectF();

    public TransparentPanel(Context context) {
        super(context);
        init();
    }

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        panelPaint.setColor(Color.argb(160, 0, 0, 0));
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        panelRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(panelRect, panelPaint);
        super.dispatchDraw(canvas);
    }
}
