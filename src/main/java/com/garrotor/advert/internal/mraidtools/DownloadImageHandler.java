package com.garrotor.advert.internal.mraidtools;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Class that handle image download through notification bar
 * TODO: Allow to cancel downloads
 */
public class DownloadImageHandler
        implements DownloadImageTask.DownloadImageTaskListener {

    /**
     * Sentinel for an unknown length. It matches the -1 DownloadImageTask uses when Content-Length
     * is missing or unparsable.
     */
    private static final double PROGRESS_UNKNOWN = -1.0;

    private static int instanceCounter = 0;

    // TODO: Allow custom icons
    private int downloadIcon;
    private int completedIcon;
    private int failedIcon;

    /**
     * The Weak reference is used for 'listenerRef' because as at this moment the download task is
     * not cancelable from the outside, then we want to allow the garbage collection to do its job
     * once we don't need the reference anymore
     */
    private final WeakReference<DownloadImageHandlerListener> listenerRef;
    private final Context context;
    private final String url;
    private final long startTime;
    private final int notificationId;

    /**
     * Create the Handler instance.
     * The handler can be used only once and only for one url
     *
     * @param listener handler event listener will be notified about the download status
     * @param context {@link android.app.Application} context in order to avoid memory leaks,
     *                however that context should also contain the R icon
     * @param url URL to download the image from.
     */
    public DownloadImageHandler(DownloadImageHandlerListener listener, Context context,
                                String url) {
        this.listenerRef = new WeakReference<DownloadImageHandlerListener>(listener);
        this.context = context;
        this.url = url;
        this.startTime = System.currentTimeMillis();

        // The counter is shared by all instances, so each handler gets its own notification id.
        // Progress, completion and failure of one download then replace each other instead of
        // stacking up.
        notificationId = instanceCounter;
        instanceCounter++;

        loadIcons();
    }

    /**
     * Loads different icons. It checks if certain icons are present inside reference context
     * if they are not then will still present the notification with the main application icon.
     */
    private void loadIcons() {
        // Each lookup only probes the resource. If it throws Resources.NotFoundException, the
        // app's launcher icon is used so the notification always has a small icon.
        try {
            ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download);
            downloadIcon = android.R.drawable.stat_sys_download;
        } catch (Resources.NotFoundException e) {
            downloadIcon = context.getApplicationInfo().icon;
        }

        try {
            ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
            completedIcon = android.R.drawable.stat_sys_download_done;
        } catch (Resources.NotFoundException e) {
            completedIcon = context.getApplicationInfo().icon;
        }

        try {
            ContextCompat.getDrawable(context, android.R.drawable.stat_sys_download_done);
            failedIcon = android.R.drawable.stat_sys_warning;
        } catch (Resources.NotFoundException e) {
            failedIcon = context.getApplicationInfo().icon;
        }
    }

    @SuppressLint("NewApi") // We do take care of that
    public void startDownload() {
        // The target file name is chosen inside the task, on the background thread.
        DownloadImageTask task = new DownloadImageTask(url, getDownloadDirectory(), this);

        // After the 3 version don't allow some of the AsyncTask executions to run in parallel
        // execute all of them on the pool executor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On HONEYCOMB and later a plain execute() runs tasks one at a time, so the pool
            // executor lets several downloads proceed together.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

        // current is PROGRESS_UNKNOWN and max is 0, so no percentage is shown and the bar is
        // indeterminate.
        showProgressNotification(
                "Starting download",
                url,
                PROGRESS_UNKNOWN,
                0);
    }

    private void notifyListener(boolean success) {
        // The listener may already have been collected, in which case the result is dropped
        // silently.
        DownloadImageHandlerListener listener = listenerRef.get();
        if (listener != null) {
            if (success) {
                listener.onCompleted(url);
            } else {
                listener.onFail(url);
            }
        }
    }

    private String extractFileName(String filePath) {
        // With no '/', lastIndexOf returns -1 and start is 0, so the whole path is returned. A
        // trailing '/' yields an empty name.
        int start = filePath.lastIndexOf('/') + 1;
        int end = filePath.length();
        return filePath.substring(start, end);
    }

    private File getDownloadDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Adds the downloaded image to the media store
     *
     * @param imageFullPath full path of the image
     */
    private void scanMedia(String imageFullPath) {
        new FileMediaScan(context, imageFullPath).connect();
    }

    @Override
    public void failed(String url) {
        showFailedNotification(url);

        notifyListener(false);
    }

    @Override
    public void successful(String imageFullPath) {
        // The media scan starts first, and the listener is told before the completion notification
        // replaces the progress one under the same id.
        scanMedia(imageFullPath);

        notifyListener(true);

        showCompletedNotification(imageFullPath);
    }

    @Override
    public void progressUpdate(ProgressUpdate progressUpdate) {
        showProgressNotification(
                progressUpdate.getFileName(),
                progressUpdate.getHost(),
                progressUpdate.getCurrent(),
                progressUpdate.getTotalLength());
    }

    private void showFailedNotification(String url) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle("Downloading failed");
        notificationBuilder.setContentText(url);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setSmallIcon(failedIcon);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);

        // do nothing on click
        notificationBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void showCompletedNotification(String imageFullPath) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentText("Download finished");
        notificationBuilder.setContentTitle(extractFileName(imageFullPath));
        notificationBuilder.setSmallIcon(completedIcon);
        notificationBuilder.setOngoing(false);

        // The view intent is launched from a notification rather than from an activity, so it
        // needs its own task.
        Intent openDownload = new Intent(Intent.ACTION_VIEW);
        openDownload.setDataAndType(Uri.fromFile(new File(imageFullPath)), "image/*");
        openDownload.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        notificationBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                openDownload,
                PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Both current and maxValue may be PROGRESS_UNKNOWN; the bar is determinate only when both are
     * known.
     */
    private void showProgressNotification(String fileName, String url, double current, double maxValue) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle(fileName);
        notificationBuilder.setSmallIcon(downloadIcon);
        notificationBuilder.setOngoing(true);
        // Fixing the timestamp to the start time keeps it from jumping on every progress update.
        notificationBuilder.setWhen(startTime);
        notificationBuilder.setAutoCancel(true);

        String percentage = "";
        // For example, maxValue 2,000,000 and current 500,000 give a base of 20,000 and "25%". A
        // maxValue of 0 gives a base of 0 and no percentage, which avoids dividing by zero.
        if (maxValue > PROGRESS_UNKNOWN) {
            double progressBase = maxValue / 100;
            if (progressBase > 0) {
                percentage = (int)(current / progressBase) + "%";
            }
        }

        // Progress bars are used only from ICE_CREAM_SANDWICH on; older versions show the
        // percentage as text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (maxValue != PROGRESS_UNKNOWN && current != PROGRESS_UNKNOWN) {
                // setProgress takes ints, so lengths are truncated and values past
                // Integer.MAX_VALUE saturate. current is capped at max so a body longer than
                // announced cannot overrun the bar.
                notificationBuilder.setProgress(
                        (int)maxValue,
                        Math.min((int)current, (int)maxValue),
                        current == PROGRESS_UNKNOWN);
            } else {
                notificationBuilder.setProgress(1, 0, true);
            }

            notificationBuilder.setContentText(url);
            notificationBuilder.setContentInfo(percentage);
        } else {
            if (maxValue == PROGRESS_UNKNOWN || current == PROGRESS_UNKNOWN) {
                notificationBuilder.setContentText("Downloading...");
            } else {
                notificationBuilder.setContentText(String.format("Progress: %s", percentage));
            }
        }

        // do nothing on click
        notificationBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Listener interface for the download event status
     */
    public interface DownloadImageHandlerListener {
        /**
         * The image download has completed
         */
        void onCompleted(String url);

        /**
         * The image download has failed
         */
        void onFail(String url);
    }
}
