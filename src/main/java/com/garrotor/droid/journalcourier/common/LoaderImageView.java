package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;

/**
 * An image view that tells a listener when its image has arrived (the image loader sets it).
 */
public class LoaderImageView extends CssImageView {

    public interface LoadListener {
        void onImageLoaded();
    }

    private LoadListener loadListener;

    public LoaderImageView(Context context) {
        super(context);
    }

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && loadListener != null) {
            loadListener.onImageLoaded();
        }
    }
}
