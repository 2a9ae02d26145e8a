package si.garratia.inuit.android.io;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Handles the connection between the {@link ImageRequest} that is asynchronously downloading the
 * image and the {@link ImageView} that is requesting it. The main goal of this class is to provide
 * mechanisms to load the default resources, set the error resources and also what to do if the
 * request was unsuccessful.
 */
public class ImageViewRequestHandler implements ImageRequestListener {

    /**
     * Logging essentials
     */
    private static final String LOG_TAG = "ImageViewRequestHandler";

    /**
     * A null bitmap leaves the view as it is. The marker subclass lets onLowMemory recognise
     * images set here.
     */
    public void onImageLoaded(ImageRequest imageRequest, Descriptor<Bitmap> image) {
        ImageView image2 = getImageView(imageRequest);
        if (image2 != null) {
            // Get the bitmap
            Bitmap bmp = image.getValue();
            if (bmp != null) {
                // Set the bitmap as the image drawable for the ImageView
                image2.setImageDrawable(new MarkedBitmapDrawable(image2.getResources(), bmp));
            }
        }
    }

    public void onImageLoadFailed(ImageRequest imageRequest, Throwable trw) {
        // Set the current ImageView to display the error image
        // resource. ONLY If it hasn't been unbound.
        ImageView image2 = getImageView(imageRequest);
        if (image2 != null) {
            // A resource id of 0 means no error image is set.
            if (imageRequest.getErrorResourceId() != 0) {
                try {
                    image2.setImageResource(imageRequest.getErrorResourceId());
                } catch (OutOfMemoryError er) {
                    // A failure to decode the error image is only logged, so the failure callback
                    // never throws.
                    Log.e(LOG_TAG, "Failed to set error image because OOM", er);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void onImageLoadingStarted(ImageRequest imageRequest) {
        // All views should be run on the single GUI thread so setting
        // default imageStream in this way should be thread safe
        ImageView image = getImageView(imageRequest);
        if (image != null) {
            // Applies only to API level 17 exactly.
            if (Build.VERSION.SDK_INT == 17) {
                // On API level 17 use the software layer for this ImageView
                image.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            }

            // Now proceed reasonably
            if (imageRequest.getLoadingResourceId() != 0) {
                image.setImageResource(imageRequest.getLoadingResourceId());
            }
        }
    }

    /**
     * Returns null for a missing owner or for a non-ImageView owner (which is logged), so every
     * callback then does nothing.
     */
    private ImageView getImageView(ImageRequest imageRequest) {
        Object owner = imageRequest.getOwner();
        if (owner != null) {
            if (!(owner instanceof ImageView)) {
                Log.w(LOG_TAG, "ImageViewHandler attached to a non ImageView instance. Request: " + imageRequest);
                owner = null;
            } else {
                owner = (ImageView) owner;
            }
        }
        return (ImageView) owner;
    }

    /**
     * Clears only views that are not visible and that show a bitmap set by onImageLoaded. Returns
     * true only when a bitmap was released this way.
     */
    public boolean onLowMemory(ImageRequest imageRequest) {
        boolean handled = false;
        ImageView iv = getImageView(imageRequest);
        if (iv != null) {
            // Check the visibility of this window. How much of this view is
            // actually showing
            Rect visibleRect = new Rect();

            // Use the global visibility to decide if this view is currently
            // active
            boolean active = iv.getWindowVisibility() == ImageView.VISIBLE && iv.getGlobalVisibleRect(visibleRect)
                    && iv.isShown();
            if (!active) {
                // Images from resources or from other code are never replaced.
                if (iv.getDrawable() instanceof MarkedBitmapDrawable) {
                    // Replacing the drawable drops the view's reference to the bitmap. The
                    // placeholder is the loading resource, or transparent when none is set.
                    iv.setImageResource(imageRequest.getLoadingResourceId() != 0 ? imageRequest.getLoadingResourceId()
                            : android.R.color.transparent);

                    // Drop the view's drawing cache in system where
                    // that is the case
                    iv.destroyDrawingCache();

                    // Hook on a predraw listener on the view
                    // observer
                    ViewTreeObserver observer = iv.getViewTreeObserver();
                    // The image is reloaded when the view is next drawn while visible.
                    observer.addOnPreDrawListener(new ReloadListener(imageRequest, observer));

                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Adds no behaviour and serves only as a type marker for drawables set by this handler.
     */
    private static final class MarkedBitmapDrawable extends BitmapDrawable {

        @SuppressWarnings("deprecation")
        public MarkedBitmapDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

    }

    private static class ReloadListener implements ViewTreeObserver.OnPreDrawListener, Runnable {

        private ImageRequest imageRequest;
        private ViewTreeObserver observer;

        public ReloadListener(ImageRequest imageRequest, ViewTreeObserver observer) {
            this.imageRequest = imageRequest;
            this.observer = observer;
        }

        public boolean onPreDraw() {
            // Returning true lets the current draw go ahead. False is returned only when the owner
            // is gone.
            boolean passOn = true;
            if (observer != null && observer.isAlive()) {
                ImageView owner = (ImageView) imageRequest.getOwner();
                if (owner == null) {
                    // The owner has already been disposed, remove
                    // this listener
                    observer.removeOnPreDrawListener(this);
                    passOn = false;
                } else {
                    // Now we have to check if we should re-attempt
                    // to load this imageStream
                    Rect r = new Rect();
                    // Waits until the view is visible in a visible window, and otherwise keeps
                    // listening.
                    if (owner.getGlobalVisibleRect(r) && owner.getWindowVisibility() == ImageView.VISIBLE) {
                        // Re-attempt to bind the imageRequest to the owner
                        observer.removeOnPreDrawListener(this);
                        // Post it a delay
                        Log.d(LOG_TAG, "Reload image request:" + imageRequest);
                        // Runs this object as a Runnable after 50 ms.
                        owner.getHandler().postDelayed(this, 50);
                    }
                }
            } else {
                // A dead observer will never call back, so the references are dropped to let the
                // request be collected.
                observer = null;
                imageRequest = null;
            }
            return passOn;
        }

        public void run() {
            // Skips reloading a request that is no longer valid.
            if (imageRequest.isValid()) {
                imageRequest.load();
            }
        }
    }
}
