/*
 * Loads a drawable resource on a background thread and returns a smaller, blurred copy. The decode
 * shrinks the image 16 times per side, the copy is made mutable ARGB_8888, and StackBlur runs with
 * radius 5. On failure it falls back to a decode without blur.
 */
package com.garrotor.droid.journalcourier.v2.wdt.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Class is responsible for giving possibilities for blured bitmap creation.
 */
public class BlurBuilderLoader extends AsyncTaskLoader<Bitmap> {

    private static final int DEFAULT_BLUR_RADIUS = 5;

    private int resIn;

    public BlurBuilderLoader(Context context, int resIn) {
        super(context);
        this.resIn = resIn;
    }

    /**
     * Starts a new load on every start and keeps no earlier result, so each start decodes and
     * blurs again.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    protected void onStopLoading(){
        cancelLoad();
    }

    private Bitmap blurBitmap(int resIn) {

        Bitmap bitmapIn = null;
        Bitmap bitmapOut = null;

        BitmapFactory.Options options = new BitmapFactory.Options();


        try {
            // A sample size of 16 keeps one pixel in sixteen per side, so a 1600 by 1200 image
            // decodes to 100 by 75.
            options.inSampleSize = 16;
            options.inMutable = true;

            bitmapIn = BitmapFactory.decodeResource(getContext().getResources(), resIn, options);
            bitmapIn = bitmapIn.copy(Bitmap.Config.ARGB_8888, true);

            bitmapOut = StackBlur.blur(DEFAULT_BLUR_RADIUS, bitmapIn);

        } catch(Exception exception) {
            // On any exception, for example a failed decode that leaves bitmapIn null, the
            // resource is decoded again at full size and returned without blur.
            bitmapOut = BitmapFactory.decodeResource(getContext().getResources(), resIn);

        } catch(OutOfMemoryError e) {

            System.gc();
            System.gc();

            if(bitmapIn != null)
                bitmapIn.recycle();

            // Retries with sample size 32 and no blur, a quarter of the earlier pixel count.
            options.inSampleSize = 32;
            bitmapOut = BitmapFactory.decodeResource(getContext().getResources(), resIn, options);
        }
        return bitmapOut;
    }


    @Override
    public Bitmap loadInBackground() {
        return blurBitmap(resIn);
    }
}
