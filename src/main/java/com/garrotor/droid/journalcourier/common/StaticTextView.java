/*
 * Draws one string directly on the canvas through a StaticLayout, showing only as many whole lines
 * as the measured height holds and ending the last shown line with an ellipsis when text remains.
 * onMeasure fixes the size and the visibleLines count that onDraw reads, so drawing relies on a
 * prior measure pass. The paint, the text and a layout cached per width are shared by measuring
 * and drawing, and setText drops that cache. Characters that are neither spaces nor graphic are
 * skipped while drawing.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssView;

/**
 * Simple {@link View} for displaying static text, with limited set of features (lines that don't fit
 * are cut, the last visible line is truncated with an ellipsis).
 */
public class StaticTextView extends CssView {

    private TextPaint paint;
    private String text = "";
    private int minLines;
    private int maxLines;
    /**
     * Number of whole text lines that fit in the measured height minus vertical padding; set in
     * onMeasure and used by onDraw to cap the lines drawn.
     */
    private int visibleLines;
    private boolean underlined;

    private boolean includeFontPadding = true;

    /**
     * Layout cached for one width; getTextLayout reuses it only when the requested width matches,
     * and setText and onMeasure clear it.
     */
    private StaticLayout layout;

    public StaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

        // Attributes are read by their positional index in the StaticTextView styleable; the text
        // size falls back to 15 px, the colour to black and both line limits to -1.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StaticTextView);
        String text = typedArray.getString(3);
        if (text != null) {
            setText(text);
        }
        setTextSize(typedArray.getDimensionPixelSize(0, 15));
        setTextColor(typedArray.getInt(2, Color.BLACK));
        setTextStyle(typedArray.getInt(1, Typeface.NORMAL));
        setMinLines(typedArray.getInt(5, -1));
        setMaxLines(typedArray.getInt(4, -1));
        setIncludeFontPadding(typedArray.getBoolean(6, true));
        typedArray.recycle();

        // The view draws its own text rather than using a TextView, so the delegate hands the
        // current text to accessibility services.
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setEnabled(host.isEnabled());
                info.setText(StaticTextView.this.text);
            }
        });
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        // Equal text returns early, keeping the cached layout and skipping a new measure and
        // redraw.
        if (!text.equals(this.text)) {
            this.text = text;
            this.layout = null;
            requestLayout();
            invalidate();
        }
    }

    public void setTextSize(float size) {
        this.paint.setTextSize(size);
    }

    public void setTextColor(int color) {
        this.paint.setColor(color);
    }

    public void setTextStyle(int style) {
        Typeface tf = paint.getTypeface();
        if (tf == null) {
            tf = Typeface.defaultFromStyle(style);
        } else {
            tf = Typeface.create(tf, style);
        }

        paint.setTypeface(tf);

        // Bits the chosen typeface cannot supply are faked: for BOLD_ITALIC (3) on a typeface
        // whose style is only BOLD (1), need is 3 & ~1 = 2, so text is skewed by -0.25 and fake
        // bold stays off.
        int typefaceStyle = tf != null ? tf.getStyle() : 0;
        int need = style & ~typefaceStyle;
        paint.setFakeBoldText((need & Typeface.BOLD) != 0);
        paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);

        requestLayout();
        invalidate();
    }

    public void setMinLines(int minLines) {
        this.minLines = minLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setIncludeFontPadding(boolean includeFontPadding) {
        this.includeFontPadding = includeFontPadding;
    }

	public void setCustomTypeface(Typeface tf) {
		paint.setTypeface(tf);
	}

    /**
     * Builds a left-aligned layout of the whole text with normal line spacing and the current
     * font-padding setting, or returns the cached one when its width is the same.
     */
    private StaticLayout getTextLayout(int width) {
        if (layout != null && layout.getWidth() == width) {
            return layout;
        }

        layout = new StaticLayout(text, 0, text.length(), paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, includeFontPadding);

        return layout;
    }

    /**
     * Without an exact width the view asks for the unwrapped text width plus padding, capped by an
     * AT_MOST size: 500 px of text with 20 px padding under AT_MOST 300 gives 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth, measuredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        } else {
            // Text could not fill full container width

            measuredWidth = (int) Layout.getDesiredWidth(text, paint) + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                // Text could not be larger than size of the container

                measuredWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), measuredWidth);
            }
        }

        // Height of one line from the font metrics, used below to turn the content height into a
        // count of visible lines.
        int textLineHeight = paint.getFontMetricsInt(null);

        if (heightMode == MeasureSpec.EXACTLY) {
            // container has fixed height

            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        } else {
            // Wrapping is computed for the width left after horizontal padding; this layout is
            // discarded at the end of the method and onDraw rebuilds one for the final width.
            StaticLayout layout = getTextLayout(measuredWidth - getPaddingLeft() - getPaddingRight());

            int heightLimit;
            if (heightMode == MeasureSpec.AT_MOST) {
                heightLimit = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                heightLimit = Integer.MAX_VALUE;
            }

            // With maxLines 2 and a 4-line layout, the height is capped at the bottom of line
            // index 1 plus vertical padding; a maxLines of zero or below means no cap.
            if (maxLines > 0 && layout.getLineCount() > maxLines) {
                // Text is larger than max_lines limit

                int limitByMaxLines = layout.getLineBottom(maxLines - 1) + getPaddingBottom() +
                        getPaddingTop();
                heightLimit = Math.min(limitByMaxLines, heightLimit);
            }

            measuredHeight = Math.min(heightLimit, layout.getHeight() + getPaddingBottom() +
                    getPaddingTop());
        }

        // We want to count full lines visible, so top/bottom paddings shall be excluded from calculations
        if (textLineHeight == 0) {
            visibleLines = 0;
        } else {
            // Integer division counts only whole lines: a 100 px height with 10 px padding and 20
            // px lines gives 90 / 20 = 4.
            visibleLines = (measuredHeight - getPaddingBottom() - getPaddingTop()) / textLineHeight;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Invalidate stored layout, if we have layout that was calculated for another (previous) size
        this.layout = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int widthAvailable = getWidth() - getPaddingLeft() - getPaddingRight();
        Layout layout = getTextLayout(widthAvailable);
        int linesTotal = layout.getLineCount();

        int linesToDraw = Math.min(visibleLines, linesTotal);
        boolean cutLine = linesTotal > linesToDraw;

        int drawnLines = 0;

        CharSequence layoutText = layout.getText();

        int y = getPaddingTop();
        int x = getPaddingLeft();
        while (drawnLines < linesToDraw) {
            int lineStart = layout.getLineStart(drawnLines);
            // getLineBounds returns the baseline of the line, so offsetting it by the top padding
            // gives the y at which drawText writes.
            y = getPaddingTop() + layout.getLineBounds(drawnLines, null);

            if (cutLine && drawnLines + 1 == linesToDraw) {
                // We need to draw last line with ellipsis

                CharSequence sequence = layoutText.subSequence(lineStart, layout.getLineEnd(linesTotal - 1));
                CharSequence text = TextUtils.ellipsize(sequence, paint, widthAvailable, TextUtils.TruncateAt.END);

                drawText(canvas, text, 0, text.length(), x, y, paint);

            } else {
                int lineEnd = layout.getLineEnd(drawnLines);
                drawText(canvas, layoutText, lineStart, lineEnd, x, y, paint);
            }

            drawnLines++;
        }
    }

    // Non-graphic characters (line feed, carriage return and the like) are skipped so that they
    // are not drawn as rectangular symbols
    private static void drawText(Canvas canvas, CharSequence seq, int start, int end, int x, int y, Paint paint) {
        // Each skipped character splits the range into segments drawn one after another: for
        // "ab\ncd" it draws "ab", moves x by the measured width of "ab", then draws "cd" from
        // index 3.
        int segmentStart = start;

        for (int i = start; i < end; i++) {
            char c = seq.charAt(i);

            if (Character.isSpaceChar(c) || TextUtils.isGraphic(c)) {
                continue;
            }

            // Draw text before this character

            canvas.drawText(seq, segmentStart, i, x, y, paint);
            // When the skipped character ends the range the segment before it is already drawn and
            // nothing is left.
            if (i + 1 == end) {
                // There is no more text

                return;
            }

            // Calculating different segment of the text
            x += paint.measureText(seq, segmentStart, i);
            segmentStart = i + 1;
        }

        // Draw remaining string as single segment

        canvas.drawText(seq, segmentStart, end, x, y, paint);
    }

    /**
     * The flag is kept in its own field and also applied to the paint, which underlines every
     * glyph drawn.
     */
    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
        this.paint.setUnderlineText(underlined);
    }

    /**
     * Returns whether the text is underlined
     * @return Returns <b>true</b> if this text should be underlined, <b>false</b> otherwise
     */
    public boolean isUnderlined() {
        return underlined;
    }

}
