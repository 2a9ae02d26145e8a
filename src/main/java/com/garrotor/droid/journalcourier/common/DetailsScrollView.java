package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scroll view of a story page: reports its scrolling and size to a listener (the middle ad handler), keeps the
 * height of the header shown above the story, and does not scroll while a video plays in the page.
 */
public class DetailsScrollView extends ScrollView {

    public interface OnDetailsScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollViewSizeChanged(DetailsScrollView scrollView, int w, int h, int oldw, int oldh);
    }

    private OnDetailsScrollViewListener scrollListener;
    private int additionalMargin;
    private boolean videoIsPlaying;

    public DetailsScrollView(Context context) {
        super(context);
    }

    public DetailsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(OnDetailsScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public int getAdditionalMargin() {
        return additionalMargin;
    }

    public void setAdditionalMargin(int additionalMargin) {
        this.additionalMargin = additionalMargin;
    }

    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !videoIsPlaying && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !videoIsPlaying && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scrollListener != null) {
            scrollListener.onScrollViewSizeChanged(this, w, h, oldw, oldh);
        }
    }
}
