/*
 * Shows an image from a URL and keeps a copy on disk named by the URL-encoded address. setSource
 * records the activity and URL and starts a background thread. A cached file is decoded on the UI
 * thread; otherwise the image is downloaded on the background thread, then shown and written as
 * PNG on the UI thread. Errors at each step go to Util.handleError.
 */
package com.evteno.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class CachedImageView extends ImageView {

    public CachedImageView(Context context) {
        super(context);
    }

    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Activity activity;
    private String source;

    public void setSource(Activity caller, String url) {
        activity = caller;
        source = url;
        // Each call starts a new thread, and the loader reads the fields only when it runs, so a
        // second call before then changes what an earlier thread loads.
        new Thread(new ImageLoader()).start();
    }

    class ImageLoader implements Runnable {

        @Override
        public void run() {
            // Encoding turns the whole URL into one file name, so slashes and other separators
            // cannot create subdirectories inside the cache.
            final String encodedURL = URLEncoder.encode(""+source);
            final File cached = new File(Settings.getImageCacheDirectory(), encodedURL);
            if (cached.exists()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap cachedBitmap = BitmapFactory.decodeFile("" + cached);
                            setImageBitmap(cachedBitmap);
                        } catch (Exception ex) {
                            Util.handleError(null, ex, "Getting cached image from " + cached);
                        }
                    }
                });
            } else {
                try {
                    URL url = new URL(source);
                    final Bitmap remoteBitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
                    // setImageBitmap must run on the UI thread, so the downloaded bitmap is posted
                    // through the activity before it is shown and cached.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(remoteBitmap);
                            try {
                                Log.i("" + CachedImageView.this, "Writing image " + source + " to cache " + cached);
                                FileOutputStream out = new FileOutputStream(cached);
                                remoteBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.flush();
                                out.close();
                            } catch (Exception ex) {
                                Util.handleError(null, ex, "Writing cache of image to " + cached);
                            }
                        }
                    });

                } catch (Exception ex) {
                    Util.handleError(null, ex, "Downloading image from " + source);
                }
            }
        }
    }
}
