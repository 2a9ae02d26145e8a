/*
 * Starts an asynchronous fetch through ImageLoader.getImage the first time it is drawn without an
 * image, then draws the loaded drawable, which it holds only through a soft reference. The loader
 * calls back onImageLoaded or onImageLoadFailed: success sizes this drawable to the image and
 * redraws it, while failure blocks further attempts. An optional listener receives the same
 * callbacks afterwards.
 */
package com.garrotor.droid.journalcourier.data;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import java.lang.ref.SoftReference;

/**
 * Bitmap drawable that loads its image data when it's first drawn. This can be used in textview drawables.
 */
public class LazyBitmapDrawable extends Drawable implements ImageLoadListener {

    private ImageLoader imageLoader;
    private String url;
    private boolean isLoading = false;
    /**
     * The garbage collector may clear this under memory pressure; draw then sees null and, with
     * isLoading already reset, requests the image again.
     */
    private SoftReference<Drawable> ref = new SoftReference<Drawable>(null);
    /**
     * Stays -1 until a load succeeds, so getIntrinsicWidth and getIntrinsicHeight report -1 before
     * then.
     */
    private int bitmapWidth = -1;
    private int bitmapHeight = -1;
    private int gravity = Gravity.FILL;
    private int targetWidth=-1, targetHeight = -1;
    private ImageLoadListener listener;
    private boolean failed;

    public LazyBitmapDrawable(ImageLoader imageLoader,
                                String url,
                                int targetWidth, int targetHeight) {
        this.imageLoader = imageLoader;
        this.url = url;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    /**
     * Set gravity for image, if none is set gravity.FILL will be used.
     * @param gravity any of gravity.* values.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable orig = ref.get();
        if ( orig != null ) {
            orig.draw(canvas);
        }
        else {
            // start loading if needed
            if ( !isLoading && !failed ) {
                // Set before calling getImage because a memory-cache hit calls onImageLoaded
                // inside that call, which resets the flag; it also stops every frame from queuing
                // another request while one is pending.
                isLoading = true;
                imageLoader.getImage(url, targetWidth, targetHeight, this);
            }
        }
    }

    public boolean isLoaded() {
        // A failed load counts as loaded so callers stop waiting for it.
        return ref.get() != null || failed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public void setBounds(Rect bounds) {
        // Forwards the bounds to the loaded image so both draw in the same rectangle.
        Drawable drw = ref.get();
        if ( drw != null ) {
            drw.setBounds(bounds);
        }
        super.setBounds(bounds);
    }

    @Override
    public void onImageLoaded(String url, Drawable drawble) {
        ref = new SoftReference<Drawable>(drawble);
        if (drawble instanceof BitmapDrawable)
            ( (BitmapDrawable) drawble ).setGravity(gravity);
        // A 200x100 image gives bounds (0,0,200,100); the four-int overload does not pass through
        // the setBounds(Rect) override, so the next line copies them to the image.
        setBounds(0, 0, drawble.getIntrinsicWidth(), drawble.getIntrinsicHeight());
        drawble.setBounds(getBounds());
        isLoading = false;
        bitmapHeight = drawble.getIntrinsicHeight();
        bitmapWidth = drawble.getIntrinsicWidth();
        invalidateSelf();
        if (listener != null)
            listener.onImageLoaded(url, drawble);
    }

    @Override
    public void onImageLoadFailed(String url, Throwable cause) {
        isLoading = false;
        // Never cleared, so draw will not retry this drawable.
        failed = true;
        if (listener != null)
            listener.onImageLoadFailed(url, cause);
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    /**
     * Return the target width of the bitmap
     * @return
     */
    public int getTargetWidth() {
        return targetWidth;
    }

    /**
     * Return the target height of the bitmap
     * @return
     */
    public int getTargetHeight() {
        return targetHeight;
    }
}
