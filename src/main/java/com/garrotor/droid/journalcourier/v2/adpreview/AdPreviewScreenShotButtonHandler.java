/*
 * Adds a floating, draggable panel with a capture button and a close button on top of the
 * activity's window, and keeps the panel's position in SettingsManager. Pressing capture runs
 * ScreenShotTask. Its onPreExecute hides the panel and grabs the decor view's drawing cache on the
 * UI thread, doInBackground writes a JPEG under an AdPreviewScreenShots folder in external
 * storage, and onPostExecute releases the cache and shows the panel again. The panel's translation
 * is read from settings on its first pre-draw and written back by storePosition, removeButton and
 * the close button. The other public methods do nothing until createButton has run, since each
 * returns early while buttonView is null.
 */
package com.garrotor.droid.journalcourier.v2.adpreview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdPreviewScreenShotButtonHandler {

    /**
     * Timestamp used as the file name: four-digit year, month, day, an underscore, then hours,
     * minutes and seconds. Two captures in the same second get the same name, and the later
     * FileOutputStream overwrites the earlier file.
     */
    private static final String FILE_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final byte IMAGE_QUALITY_PERCENT = 80;

    private VerveFragmentActivity activity;
    /**
     * Inflated panel, or null while no panel is attached; every public method checks it before
     * touching the view.
     */
    private View buttonView;

    public AdPreviewScreenShotButtonHandler(VerveFragmentActivity activity) {
        this.activity = activity;
    }

    public void createButton() {
        // Repeated calls add only one panel, because nothing happens while one already exists.
        if (buttonView == null) {
            // Inflated without a parent, so its layout params come from the addView call below.
            buttonView = LayoutInflater.from(activity).inflate(R.layout.ad_preview_button, null);
            buttonView.findViewById(R.id.screenshotButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeScreenshot();
                }
            });
            buttonView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The setting is switched off before removal so the choice persists;
                    // removeButton stores the position again itself.
                    SettingsManager.getInstance().setShowAdPreviewScreenshotButton(false);
                    storePosition();
                    removeButton();
                }
            });
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup) activity.getWindow().getDecorView().getRootView()).addView(buttonView, params);
            buttonView.setOnTouchListener(new View.OnTouchListener() {
                private float initialTouchX, initialTouchY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Consuming ACTION_DOWN is what lets this listener receive the later MOVE
                        // and UP events for the same gesture.
                        case MotionEvent.ACTION_DOWN:
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float diffX = event.getRawX() - initialTouchX;
                            float diffY = event.getRawY() - initialTouchY;
                            // Only start dragging once the finger has moved far enough
                            if (Math.abs(diffX) > 20 || Math.abs(diffY) > 20) {
                                // Centres the panel under the finger by subtracting half its size
                                // from the raw coordinates. For example, a 200x100 panel with the
                                // finger at raw (500, 800) gets a translation of (400, 750).
                                buttonView.setTranslationX(event.getRawX() - buttonView.getWidth() / 2);
                                buttonView.setTranslationY(event.getRawY() - buttonView.getHeight() / 2);
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            });
            // Applies the saved position once, just before the first draw after attaching.
            // Returning false skips that one frame, so the panel is not drawn at its default place
            // first.
            buttonView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    buttonView.getViewTreeObserver().removeOnPreDrawListener(this);
                    restorePosition();
                    return false;
                }
            });
        }
    }

    public void removeButton() {
        if (buttonView != null) {
            // Saves the position before detaching, so the next createButton restores the panel
            // where it was.
            storePosition();
            ((ViewGroup) activity.getWindow().getDecorView().getRootView()).removeView(buttonView);
            buttonView = null;
        }
    }

    public void showButton(boolean show) {
        if (buttonView != null) {
            buttonView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saves translation, the offset set by dragging, rather than a layout position.
     */
    public void storePosition() {
        if (buttonView != null) {
            SettingsManager.getInstance().setAdPreviewButtonPosX(buttonView.getTranslationX());
            SettingsManager.getInstance().setAdPreviewButtonPosY(buttonView.getTranslationY());
        }
    }

    private void restorePosition() {
        if (buttonView != null) {
            float x = SettingsManager.getInstance().getAdPreviewButtonPosX();
            float y = SettingsManager.getInstance().getAdPreviewButtonPosY();
            buttonView.setTranslationX(x);
            buttonView.setTranslationY(y);
        }
    }

    private void takeScreenshot() {
        // A new task is created for each press, because an AsyncTask instance can execute only
        // once.
        ScreenShotTask task = new ScreenShotTask();
        task.execute();
    }

    /**
     * The capture happens in onPreExecute on the UI thread because it reads views, and only the
     * file write runs in doInBackground. The view and bitmap fields carry the capture between the
     * phases.
     */
    private class ScreenShotTask extends AsyncTask<Void, Void, Boolean> {

        private View view;
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding the panel before the cache is built keeps it out of the capture.
            buttonView.setVisibility(View.GONE);
            try {
                // Any failure leaves bitmap null, which makes doInBackground skip saving and
                // return false.
                bitmap = takeScreenshot(activity);
            }catch (Exception e) {
                Logger.logDebug("ScreenShotTask: cannot take screenshot, e: "+e.getMessage());
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            if (null != bitmap) {
                try {
                    success = saveBitmap(bitmap);
                } catch (Exception e) {
                    Logger.logDebug("ScreenShotTask: cannot save bitmap, e: "+e.getMessage());
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // view is set only once capturing has started. Disabling and destroying the drawing
            // cache frees the cached window image.
            if (view != null) {
                try {
                    view.setDrawingCacheEnabled(false);
                    view.destroyDrawingCache();
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                } catch (Exception e) {
                    Logger.logDebug("ScreenShotTask: cannot destroy drawing cache, e: "+e.getMessage());
                }
                view = null;
            }
            // Request garbage collection to free memory
            System.gc();
            System.gc();

            // The panel is shown again whether or not saving worked.
            buttonView.setVisibility(View.VISIBLE);
        }

        /**
         * Get the screen shot of the given activity's window
         */
        @SuppressLint("NewApi")
        private Bitmap takeScreenshot(Activity parentActivity) {

            view = parentActivity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            // The decor view's cache covers the whole window, including the status bar area.
            Bitmap bitmap = view.getDrawingCache();

            // Calculate the top based on the status bar height
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            // rect.top is where the visible frame begins, which equals the status bar height when
            // the bar is shown.
            int top = rect.top;   // status_bar_height

            Display display = parentActivity.getWindowManager().getDefaultDisplay();
            int screen_width, screen_height;
            // Display.getSize exists from API 13; older releases use getWidth and getHeight.
            if (Build.VERSION.SDK_INT >= 13) {
                Point p = new Point();
                display.getSize(p);
                screen_width = p.x;
                screen_height = p.y;
            } else {
                screen_width = display.getWidth();
                screen_height = display.getHeight();
            }

            int flag = parentActivity.getWindow().getAttributes().flags;
            boolean isFullScreen = ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

            // Crops off the top rows. For example, a 1080x1920 display with top 72 gives a
            // 1080x1848 bitmap starting at row 72. If the cache is smaller than the display size,
            // createBitmap throws, and the catch in onPreExecute leaves no bitmap.
            if (!isFullScreen) {
                // Remove the status bar from the bitmap
                Bitmap removeStatusBar = Bitmap.createBitmap(bitmap, 0, top, screen_width, screen_height - top);
                bitmap.recycle();
                bitmap = removeStatusBar;
            }
            return bitmap;
        }

        /**
         * Returns true once compress has been called, without checking compress's own result. The
         * stream is flushed and closed in finally, and bmp is recycled whether writing worked or
         * not.
         */
        private boolean writeBitmapToFile(Bitmap bmp, String path) {
            FileOutputStream out = null;
            boolean ret = false;
            File file = new File(path);

            try {
                file.createNewFile();
                out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY_PERCENT, out);
                ret = true;
            } catch (Exception e) {
                Logger.logDebug("Failed creating file: " + file.getAbsolutePath());
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }catch (Exception e){}
                bmp.recycle();
            }
            return ret;
        }

        /**
         * Uses the same open, write and close pattern for raw bytes, but recycles nothing.
         */
        private boolean saveByteArrayToFile(byte[] array, String path) {
            FileOutputStream out = null;
            boolean ret = false;
            File file = new File(path);

            try {
                file.createNewFile();
                out = new FileOutputStream(file);
                out.write(array);
                ret = true;
            } catch (Exception e) {
                Logger.logDebug("Failed creating file: " + file.getAbsolutePath());
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }catch (Exception e){}
            }
            return ret;
        }

        /**
         * Builds the path as the external storage root, then AdPreviewScreenShots, then the
         * timestamp with .jpg. The result of mkdirs is ignored, so a folder that cannot be created
         * shows up as a failed write.
         */
        private boolean saveBitmap(Bitmap bmp) {
            File outDir = null;
            String path;
            boolean ret = false;

            if(bmp !=null) {
                File storageDir = Environment.getExternalStorageDirectory();
                outDir = new File(storageDir.getAbsolutePath(), "AdPreviewScreenShots");
                outDir.mkdirs();

                SimpleDateFormat dateFormat = new SimpleDateFormat(FILE_FORMAT, Locale.US);
                String date = dateFormat.format(new Date());
                path = String.format("%s%s%s.jpg", outDir.getPath(), File.separator, date);

                ret = writeBitmapToFile(bmp, path);

                if (!ret) {
                    Logger.logDebug("Failed saving screenshot");
                }
            }
            return ret;
        }
    }
}
