package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view with a line limit that makes its text smaller, down to 8sp, until the text fits in those lines.
 */
public class ShrinkableTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float requestedTextSize;
    private boolean shrinking;

    public ShrinkableTextView(Context context) {
        super(context);
        requestedTextSize = getTextSize();
    }

    public ShrinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        requestedTextSize = getTextSize();
    }

    public ShrinkableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        requestedTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!shrinking) {
            requestedTextSize = getTextSize();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int maxLines = getMaxLines();
        if (width <= 0 || maxLines <= 0 || maxLines == Integer.MAX_VALUE || getText().length() == 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = requestedTextSize;
        while (size > minSize && !fits(paint, size, width, maxLines)) {
            size = Math.max(minSize, size - 1);
        }
        if (size != getTextSize()) {
            shrinking = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            shrinking = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private boolean fits(TextPaint paint, float size, int width, int maxLines) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getLineCount() <= maxLines;
    }
}
