/*
 * Captures a screenshot of an activity's window together with a feedback text, and stores both as
 * timestamped files in a folder for each ad size. onPreExecute runs on the UI thread: it notifies
 * the listener, hides a visible feedback button, and grabs the decor view's drawing cache as a
 * bitmap. doInBackground writes the JPEG and the text file under the app-private "history"
 * directory, pruning older files first. onPostExecute restores the button, releases the cache and
 * bitmap, and reports success. Fields set in one phase (decorView, screenshot, buttonHidden,
 * captureDate) are read in later phases, so the code relies on AsyncTask running them in that
 * order.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.FullscreenAdSize;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogAdvertisementTask extends AsyncTask<Void, Void, String> {

    private static final String HISTORY_DIR_NAME = "history";
    /**
     * The activity is held weakly so a pending task does not keep it alive.
     */
    private final WeakReference<Activity> activityRef;
    private final Button feedBackButton;
    private final AdSize adSize;
    private final FullscreenAdSize fullscreenAdSize;
    private final boolean isFullScreen;
    private View decorView;
    private WeakReference<OnScreenshotTaskListener> listenerRef;
    /**
     * Holds the path of the most recent successful write; it is read only for log messages.
     */
    private String savedFilePath;
    /**
     * True only when this task hid the button, so finishTask re-shows only a button it hid itself.
     */
    private boolean buttonHidden = false;
    private Bitmap screenshot;
    private final String feedBackText;
    private static final String DATE_FORMAT_PATTERN = "yyyyMMdd_HHmmss";
    /**
     * This cap applies to each img or txt folder separately.
     */
    private static final byte MAX_SAVED_FILES = 10;
    private static final byte JPEG_QUALITY = 80;
    private Date captureDate;
    private static final String TAG = LogAdvertisementTask.class.getSimpleName();

    /**
     * When false, saveToStorage writes to the app-private directory rather than external storage.
     */
    private static final boolean DEBUG_MODE = false;

    @Override
    protected String doInBackground(Void... params) {
        // Only whether the result is null matters: "" means both files were saved, and null means
        // something failed.
        return saveLogs(params);
    }

    @Override
    protected void onPostExecute(String result) {
        finishTask(result);
    }

    public LogAdvertisementTask(Activity act, OnScreenshotTaskListener listener, Button feedBackButton, String feedBackText, AdSize adSize, FullscreenAdSize fullscreenAdSize, boolean isFullScreen) {
        activityRef = new WeakReference<Activity>(act);
        listenerRef = new WeakReference<OnScreenshotTaskListener>(listener);
        this.feedBackButton = feedBackButton;
        this.adSize = adSize;
        this.fullscreenAdSize = fullscreenAdSize;
        this.isFullScreen = isFullScreen;
        this.feedBackText = feedBackText;
    }

    /**
     * Returns the same directory that saveToStorage uses as its root when not in debug mode.
     */
    public static String getFilesDir(Context ctx) {
        File historyDir = ctx.getDir(HISTORY_DIR_NAME, Context.MODE_PRIVATE);
        return historyDir.getAbsolutePath();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onScreenshotStarted();
            }

            // The button is hidden before the capture below, so it does not appear in the
            // screenshot.
            if (feedBackButton != null && feedBackButton.getVisibility() == View.VISIBLE) {
                feedBackButton.setVisibility(View.GONE);
                buttonHidden = true;
            }

            if (activityRef != null && activityRef.get() != null) {
                // The capture happens here on the UI thread because it touches the view hierarchy;
                // the background phase only writes the bitmap out.
                screenshot = captureScreenshot(activityRef.get());
            }

        } catch (Exception e) {
            AdSdkLogger.logError("Error: " + e.getMessage());
        }
    }

    protected String saveLogs(Void... params) {
        String message = null;

        try {
            // The timestamp is taken once, so the image and the text file get the same base name.
            captureDate = new Date();
            boolean isSaved = saveToStorage(DEBUG_MODE);
            if (isSaved) {
                message = "";
            }
        } catch (Exception e) {
            AdSdkLogger.logError("Error: " + e.getMessage());
        }
        return message;
    }

    protected void finishTask(String result) {
        super.onPostExecute(result);
        try {

            decorView.setDrawingCacheEnabled(false);
            decorView.destroyDrawingCache();

            if (feedBackButton != null && buttonHidden) {
                feedBackButton.setVisibility(View.VISIBLE);
            }

            if (screenshot != null) {
                screenshot.recycle();
            }

        } catch (Exception e) {
            AdSdkLogger.logError("Error: " + e.getMessage());
        } finally {
            if (listenerRef != null && listenerRef.get() != null) {
                // A null result from saveLogs maps to false, and "" maps to true.
                listenerRef.get().onScreenshotTaskComplete(result == null ? false : true);
                listenerRef = null;
            }

            System.gc();
            System.gc();
        }

        decorView = null;
    }

    @SuppressLint("NewApi")
    private Bitmap captureScreenshot(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        // The drawing cache stays enabled until finishTask disables it, after the bitmap has been
        // written.
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        return decorView.getDrawingCache();
    }

    private String getSizeFolderName(AdSize size, FullscreenAdSize fullscreenAdSize, boolean isFullScreen) {
        // This value is returned when the non-fullscreen switch matches no case. For example,
        // isFullScreen=false with MEDIUM_RECTANGLE gives "tablet_rect".
        String sizeName = "should_not_happen";
        if(isFullScreen) {
            switch (fullscreenAdSize) {
                case PHONE:
                    sizeName = "fullscreen_phone";
                    break;
                case TABLET:
                    sizeName = "fullscreen_tablet";
                    break;
                default:
                    sizeName = "fullscreen_should_not_happen";
            }
        } else {
            switch (size) {
                case BANNER:
                    sizeName = "banner";
                    break;
                case TABLET_BANNER:
                    sizeName = "tablet_banner";
                    break;
                case MEDIUM_RECTANGLE:
                    sizeName = "tablet_rect";
                    break;
            }
        }

        return sizeName;
    }

    private boolean ensureDirectory(File dir) {
        // Returns true when the directory already exists or mkdirs creates it along with any
        // missing parents.
        if (dir.exists() || dir.mkdirs()) {
            return true;
        }
        return false;
    }

    private void deleteOldFiles(File dir) {
        if (dir != null) {
            List<File> files = Arrays.asList(dir.listFiles());

            // File names follow the yyyyMMdd_HHmmss pattern, so name order is capture order and
            // the oldest files sort first.
            Collections.sort(files, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    return compareByName(file1, file2);
                }

                private int compareByName(File o1, File o2) {
                    String filePartName1 = o1.getName();
                    String filePartName2 = o2.getName();
                    return filePartName1.compareToIgnoreCase(filePartName2);
                }
            });

            // Makes room for the file about to be written. With 10 files, the loop deletes 10+1-10
            // = 1, leaving 9; with 12 files, it deletes the 3 oldest.
            if (files.size() >= MAX_SAVED_FILES) {
                for (int i = 0; i < files.size() + 1 - MAX_SAVED_FILES; i++) {
                    AdSdkLogger.logDebug("Deleting: " + files.get(i).getName());
                    if (!files.get(i).delete()) {
                        AdSdkLogger.logDebug("Cannot delete file!");
                    }
                }
            }
        }
    }

    private boolean writeBytesToFile(byte[] bytes, String filePath) {
        boolean ok = false;
        File file = new File(filePath);
        FileOutputStream fos = null;
        try {

            // createNewFile returns false if the file already exists; this is only logged, and the
            // stream below overwrites the file.
            if (!file.createNewFile()) {
                AdSdkLogger.logError("Cannot create file: " + file.getAbsolutePath());
            }

            fos = new FileOutputStream(file);
            fos.write(bytes);
            savedFilePath = file.getAbsolutePath();
            ok = true;

        } catch (Exception e) {
            AdSdkLogger.logError("Failed creating file: " + file.getAbsolutePath());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    // closing resources, cannot do anything more here
                }
            }
        }
        return ok;
    }

    private boolean saveToStorage(boolean isDebugMode) {
        boolean ok = false;
        File rootDir;
        String sizeFolderName = getSizeFolderName(adSize, fullscreenAdSize, isFullScreen);

        if (isDebugMode) {
            // Debug mode writes under a folder on external storage; otherwise the root is the
            // private "history" directory.
            rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Verve");
        } else {
            File dir = activityRef.get().getDir(HISTORY_DIR_NAME, Context.MODE_PRIVATE);
            rootDir = new File(dir.getAbsolutePath());
        }

        // The resulting layout is root/<sizeFolder>/img/<timestamp>.jpg and
        // root/<sizeFolder>/txt/<timestamp>.txt.
        File sizeDir = new File(rootDir.getAbsolutePath(), sizeFolderName);
        if (!ensureDirectory(sizeDir)) {
            AdSdkLogger.logError("Failed creating folder: " + sizeDir.getAbsolutePath());
        } else {
            // both are always attempted, even if the screenshot fails
            boolean screenshotSaved = saveScreenshot(sizeDir);
            boolean adInfoSaved = saveAdInfoText(sizeDir);
            // Success requires both files; a missing screenshot or null feedback text makes the
            // whole save report false.
            ok = screenshotSaved && adInfoSaved;
        }

        return ok;
    }

    private boolean saveScreenshot(File parent) {
        boolean ok = false;
        if (screenshot != null) {
            File imgDir = new File(parent.getAbsolutePath(), "img");
            if (!ensureDirectory(imgDir)) {
                AdSdkLogger.logError("Failed creating folder: " + imgDir.getAbsolutePath());
            } else {
                deleteOldFiles(imgDir);

                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
                // The name is the capture time formatted with a fixed US locale, so the digits do
                // not depend on the device locale.
                String filePath = String.format("%s%s%s.jpg", imgDir.getPath(), File.separator, sdf.format(captureDate));
                if (writeBitmapToFile(screenshot, filePath)) {
                    AdSdkLogger.logDebug("Screenshot saved to: " + savedFilePath);
                    ok = true;
                } else {
                    AdSdkLogger.logError("Failed saving screenshot");
                }
            }
        }

        return ok;
    }

    private boolean writeBitmapToFile(Bitmap screenshot, String filePath) {
        boolean ok = false;
        File file = new File(filePath);
        FileOutputStream fos = null;

        try {
            if (!file.createNewFile()) {
                AdSdkLogger.logError("Failed creating file: " + file.getAbsolutePath());
            }
            fos = new FileOutputStream(file);
            // The bitmap is encoded as JPEG at quality 80 on the 0–100 scale straight into the
            // stream.
            screenshot.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
            savedFilePath = file.getAbsolutePath();
            ok = true;
        } catch (Exception e) {
            AdSdkLogger.logError("Failed creating file: " + file.getAbsolutePath());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    // closing resources, cannot do anything more here
                }
            }

            // The bitmap passed in is recycled here whether or not the write succeeded.
            screenshot.recycle();
        }

        return ok;
    }

    private boolean saveAdInfoText(File parent) {
        boolean ok = false;
        // With no feedback text, no txt folder or file is created, and false is returned.
        if (feedBackText != null) {
            File txtDir = new File(parent.getAbsolutePath(), "txt");
            if (!ensureDirectory(txtDir)) {
                AdSdkLogger.logError("Failed creating folder: " + txtDir.getAbsolutePath());
            } else {
                deleteOldFiles(txtDir);
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
                String filePath = String.format("%s%s%s.txt", txtDir.getPath(), File.separator, sdf.format(captureDate));
                // The bytes use the platform default charset.
                if (writeBytesToFile(feedBackText.getBytes(), filePath)) {
                    AdSdkLogger.logDebug("ad info to: " + savedFilePath);
                    ok = true;
                } else {
                    AdSdkLogger.logError("Failed saving ad info");
                }
            }
        }

        return ok;
    }

    /**
     * onScreenshotStarted is called from onPreExecute, and onScreenshotTaskComplete is called once
     * from finishTask with the save result.
     */
    public interface OnScreenshotTaskListener {
        public void onScreenshotTaskComplete(boolean success);
        public void onScreenshotStarted();
    }
}
