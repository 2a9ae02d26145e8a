package si.garratia.inuit.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import si.garratia.inuit.android.R;

/**
 * A simple view showing formatted text using text layouts. 
 * This view pre-calculates (during measurement) all layout of the text with visible lines showing. 
 * Only visible part of the text is drawn. Last visible line may be truncated, if displayed partially or with ellipsis.
 * However, prepared layout is available throughput the whole text.
 * <br>Supported formatting options:
 * <li>gravity
 * <li>font size
 * <li>font color
 * <li>font style
 * <li>font type
 * <li>ellipsis (partially or full)
 * <li>number of lines - truncate the text at specified number of lines
 */
public class StaticTextView extends View {
    /** Text content of this view. */
    private String text;
    /** Text paint used to calculate and draw text. */
    private TextPaint paint;
    /** Text layout used to optimize drawing of text, which is effectively calculated in onMeasure. */
    private StaticLayout layout;
    /**
     * Passed to StaticLayout as includepad, which adds font top and bottom padding.
     */
    private boolean mIncludePad;
    /** Max lines of text to show - if there's more text, it will be cut. */
    private int maxLines;
    /** Number of lines, that will be visible. This is adjusted from calculations done in onMeasure. */
    private int visibleLines;
    /** Positioning of text inside the view. */
    private int gravity;

    /**
     * Default constructor. Parameters are loaded from attrs.xml setup file.
     * 
     * @param context Application context
     * @param attrs Settings loaded from the resources.
     */
    public StaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIncludePad = true;
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StaticTextView);
        String text = a.getString(R.styleable.StaticTextView_android_text);
        if (text != null) {
            setText(text);
        }
        setIncludeFontPadding(a.getBoolean(R.styleable.StaticTextView_android_includeFontPadding, true));
        // Defaults: 15 px text, opaque black, maxLines -1. Only values above 0 limit the line
        // count.
        setTextSize(a.getDimensionPixelSize(R.styleable.StaticTextView_android_textSize, 15));
        setTextColor(a.getInt(R.styleable.StaticTextView_android_textColor, 0xFF000000));
        setTextStyle(a.getInt(R.styleable.StaticTextView_android_textStyle, Typeface.NORMAL));
        setMaxLines(a.getInt(R.styleable.StaticTextView_android_maxLines, -1));
        setGravity(a.getLayoutDimension(R.styleable.StaticTextView_android_gravity, Gravity.LEFT));
        a.recycle();
    }

    /** 
     * Returns text set for this view. 
     * @return Text shown in the view. 
     */
    public String getText() {
        return text;
    }

    /**
     * Sets custom default font.
     * @param face
     */
    public void setCustomTypeface(Typeface face)
    {
        paint.setTypeface(face);
    }
    
    /**
     * Enables/Disables include padding for font. <br>
     *
     * @param enabled True if include padding is enabled, false otherwise.
     */
    public void setIncludeFontPadding(boolean enabled) {
        mIncludePad = enabled;
    }

    /**
     * Sets text gravity - default is LEFT. 
     * NOTE: Horizontal center CENTER_HORIZONTAL and GRAVITY_CENTER both center each line of text horizontally, not text block.
     * 
     * @param gravity Gravity constant; only CENTER_HORIZONTAL and CENTER change the drawing position.
     */
    private void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Sets text to be displayed.
     * 
     * @param text Text to be displayed.
     */
    public void setText(String text) {
        // A null text always triggers a relayout. Equal text skips it.
        if (text == null || !text.equals(this.text)) {
            this.text = text;
            layout = null;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Sets text size.
     * 
     * @param textSize Text size to be applied to the paint.
     */
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        layout = null;
        requestLayout();
        invalidate();
    }

    /**
     * Sets text color.
     * 
     * @param color Text color to be applied to the paint.
     */
    public void setTextColor(int color) {
        // Color only affects drawing, so no relayout is requested.
        paint.setColor(color);
    }

    /**
     * Sets text style.
     * 
     * @param style Style of the text - only BOLD, ITALIC or both are supported.
     */
    public void setTextStyle(int style) {
        Typeface tf = paint.getTypeface();
        if (tf == null) {
            tf = Typeface.defaultFromStyle(style);
        } else {
            tf = Typeface.create(tf, style);
        }
        paint.setTypeface(tf);
        int typefaceStyle = tf != null ? tf.getStyle() : 0;
        // These are the requested style bits the typeface cannot supply, and they are faked
        // instead. For example, asking for BOLD|ITALIC (3) from a bold-only face (1) gives need =
        // 2, so only the -0.25 skew is applied.
        int need = style & ~typefaceStyle;
        paint.setFakeBoldText((need & Typeface.BOLD) != 0);
        paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        requestLayout();
        invalidate();
    }

    /**
     * Sets the maximum lines, which will be shown in this view.
     * 
     * @param maxLines Max number of lines to show. Text will be truncated at the end of this line.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Returns {@link StaticLayout}, which is calculated for the whole text at currently set padding in this view. 
     * If layout is already calculated, that value is returned.
     * 
     * @param width Width of the layout we're requesting.
     * @return Current layout, which is created if it isn't already; consecutive calls of this method will return 
     * the same calculated and cached object.
     */
    private StaticLayout getTextLayout(int width) {
        // The cache is reused only when its width equals the requested width clamped to at least
        // 0.
        if (layout == null || layout.getWidth() != Math.max(width, 0)) {
            if (width < 0) {
                width = 0;
            }
            String t = text != null ? text : "";
            layout = new StaticLayout(t, 0, t.length(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, mIncludePad);
            return layout;
        } else {
            return layout;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width;
        int height;
        StaticLayout layout;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // Without an exact width, the view wants the whole text on one line plus padding.
            // AT_MOST then caps that value.
            width = (int) Layout.getDesiredWidth(text != null ? text : "", paint) + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(MeasureSpec.getSize(widthMeasureSpec), width);
            }
        }

        // The recommended line spacing in pixels, used below to count visible lines.
        float lineHeight = paint.getFontMetricsInt(null);

        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            layout = getTextLayout(width - getPaddingLeft() - getPaddingRight());
            if (heightMode == MeasureSpec.AT_MOST) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                // UNSPECIFIED: there is no cap until the text height is applied.
                height = Integer.MAX_VALUE;
            }

            // Caps the height at the bottom of line maxLines. For example, maxLines 2 with 5
            // layout lines gives the bottom of the second line plus padding.
            if (maxLines > 0 && layout.getLineCount() > maxLines) {
                int layoutHeight = layout.getLineBottom(maxLines - 1) + getPaddingBottom() + getPaddingTop();
                height = Math.min(layoutHeight, height);
            }
            height = Math.min(height, layout.getHeight() + getPaddingBottom() + getPaddingTop());
        }
        // Guards the division below.
        if (lineHeight == 0) {
            visibleLines = 0;
        } else {
            // Integer division, so a partial line is not counted. For example, 50 px of content
            // with 20 px lines gives 2 visible lines.
            visibleLines = (height - getPaddingBottom() - getPaddingTop()) / (int) lineHeight;
        }
        if (maxLines > 0) {
            visibleLines = Math.min(visibleLines, maxLines);
        }
        setMeasuredDimension(width, height);
        // NOTE: clear layout because the available width may have changed
        this.layout = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        Layout layout = getTextLayout(w);
        final int l = layout.getLineCount();
        final int lines = Math.min(visibleLines, l);
        // Ellipsis is needed when the layout has more lines than will be drawn.
        final boolean needEllipse = l > lines;

        CharSequence text = layout.getText();
        int top = getPaddingTop();
        int left = getPaddingLeft();

        for (int i = 0; i < lines; i++) {
            int start = layout.getLineStart(i);
            // getLineBounds returns the line's baseline, which is shifted by the top padding.
            int bottom = top + layout.getLineBounds(i, null);
            // The last visible line is drawn from the rest of the whole text, ellipsized to one
            // content width.
            if (needEllipse && i + 1 == lines) {
                CharSequence subSequence = text.subSequence(start, layout.getLineEnd(l - 1));
                CharSequence s = TextUtils.ellipsize(subSequence, paint, w, TextUtils.TruncateAt.END);
                start = 0;
                int end = s.length();
                drawText(canvas, s, start, end, left, bottom, gravity, w, paint);
            } else {
                int end = layout.getLineEnd(i);
                drawText(canvas, text, start, end, left, bottom, gravity, w, paint);
            }
        }
    }

    /**
     * Skips characters that are neither spaces nor graphic, such as control characters. It draws
     * the runs between them one after another, advancing x by each run's width.
     */
    private static void drawText(Canvas c, CharSequence s, int start, int end, int x, int y, int gravity, int w, Paint p) {
        // Only exact CENTER_HORIZONTAL or CENTER values center text. Each line is centered on its
        // own within w, and the passed x is replaced.
        if (gravity == Gravity.CENTER_HORIZONTAL || gravity == Gravity.CENTER) {
            float l = p.measureText(s, start, end);
            x = (int) ((w - l) / 2f);
        }

        // Draw in segments, skipping non-space, non-graphic characters
        int st = start;
        for (int i = start; i < end; i++) {

            if (!Character.isSpaceChar(s.charAt(i)) && !TextUtils.isGraphic(s.charAt(i))) {
                c.drawText(s, st, i, x, y, p);
                // The skipped character was the last one, so nothing remains to draw.
                if (i + 1 == end) {
                    return;
                }
                x += p.measureText(s, st, i);
                st = i + 1;
            }
        }
        c.drawText(s, st, end, x, y, p);
    }

}
