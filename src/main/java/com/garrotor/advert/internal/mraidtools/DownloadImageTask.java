package com.garrotor.advert.internal.mraidtools;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Random;

/**
 * Class that takes care of downloading (in separate thread (actually pool)) the image
 * and of reporting the image download progress to the notification bar.
 *
 */
public class DownloadImageTask extends AsyncTask<Void, ProgressUpdate, String> {

    /**
     * Listener interface to notify about different image download states/process
     */
    public interface DownloadImageTaskListener {

        /**
         * Notify listener (in most cases will be the UI thread) about progressUpdate
         */
        void progressUpdate(ProgressUpdate progressUpdate);

        /**
         * When the file has been successfully downloaded
         *
         * @param filePath full file path for the downloaded file
         */
        void successful(String filePath);

        /**
         * When the image has NOT been downloaded
         *
         * @param url url of the image
         */
        void failed(String url);
    }

    private final String url;
    private final File saveDirectory;
    private final DownloadImageTaskListener listener;

    /**
     * Create new DownloadImageTask
     *
     * @param url full url of the image
     * @param saveDirectory directory to save the download image to
     * @param listener instance of {@link DownloadImageTaskListener} to be notified about
     *                 different download process states
     */
    public DownloadImageTask(String url, File saveDirectory, DownloadImageTaskListener listener) {
        this.url = url;
        this.saveDirectory = saveDirectory;
        this.listener = listener;
    }

    /**
     * Runs on a worker thread. It returns the saved file path, or null on any caught failure, and
     * handleResult turns null into failed(url).
     */
    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {
            ConnectionHelper.ConnectionParams connectionParams = new ConnectionHelper.ConnectionParams();
            urlConnection = ConnectionHelper.createGetConnection(url, connectionParams);
            inputStream = urlConnection.getInputStream();

            double totalLength = -1;
            double downloadedLength = -1;

            String host = urlConnection.getURL().getHost();

            // Attempt to get the content length of what the server is returning
            String contentLengthRaw = urlConnection.getHeaderField("Content-Length");
            // A missing or malformed Content-Length leaves totalLength at -1.
            if (!TextUtils.isEmpty(contentLengthRaw)) {
                try {
                    totalLength = Double.parseDouble(contentLengthRaw);
                } catch (NumberFormatException e) {
                    // Do not store the position, totalLength = -1
                }
            }

            // downloadedLength stays -1 when the total is unknown, so the first update shows an
            // indeterminate bar.
            if (totalLength == -1) {
                downloadedLength = -1;
            } else {
                downloadedLength = 0;
            }

            File targetFile = chooseTargetFile(urlConnection);
            // Published before the first byte is read, so the notification shows the final file
            // name at once.
            publishProgress(new ProgressUpdate(totalLength, downloadedLength, host, targetFile.getName()));

            // Copy the content.
            long lastUpdate = System.currentTimeMillis();
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(targetFile);
                byte[] buffer = new byte[4096];
                // Reset to 0 even when the total is unknown, so later updates carry a real byte
                // count alongside a total of -1.
                downloadedLength = 0;
                int bytesRead = inputStream.read(buffer);
                while (bytesRead >= 0) {
                    downloadedLength += bytesRead;
                    outputStream.write(buffer, 0, bytesRead);

                    long timeNow = System.currentTimeMillis();
                    if (timeNow - lastUpdate > 300) {
                        // Notify about progressUpdate only if it is at least 300ms from the last progressUpdate
                        // just to avoid flickering a lot times per sec
                        publishProgress(new ProgressUpdate(totalLength, downloadedLength, host, targetFile.getName()));
                        lastUpdate = timeNow;
                    }

                    bytesRead = inputStream.read(buffer);
                }
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }

            // Reached only after the output stream has closed without error.
            return targetFile.toString();

        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            // download failed, reported as a null result
        } finally {
            // The stream and connection are released on every path, including failures; a close
            // error is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logDebug("DownloadImageTask - cannot close input stream.");
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Generates file save location from the passed url and the content type
     */
    private File chooseTargetFile(HttpURLConnection urlConnection) {
        // The connection URL is treated as a file path, so a query string stays part of the name
        // ("b.png?x=1"). An empty result falls back to "image".
        String fileName = "";
        String urlString = urlConnection.getURL().toString();
        if (urlString != null) {
            File file = new File(urlString);
            fileName = file.getName();
        }

        if (fileName.equals("")) {
            fileName = "image";
        }

        int extensionPosition = fileName.lastIndexOf('.');
        String extension = "";
        // Requiring a position above 0 makes a leading dot, as in ".png", part of the name rather
        // than an extension.
        if (extensionPosition > 0) {
            extension = fileName.substring(extensionPosition);
            fileName = fileName.substring(0, extensionPosition);
        }

        String contentType = urlConnection.getHeaderField("Content-Type");
        if (!TextUtils.isEmpty(contentType)) {
            String[] parts = contentType.split(";");
            for (String part : parts) {
                String[] subparts = part.split("/");
                if ((subparts.length == 2) && (subparts[0].equals("image"))) {
                    String correctExt = "." + subparts[1];
                    if (!extension.equals(correctExt)) {
                        extension = correctExt;
                    }
                    break;
                }
            }
        }

        File targetFile = new File(saveDirectory, fileName + extension);
        int suffixNumber = 1;
        // Existing files are never overwritten. It tries name, name-1 through name-19, then adds a
        // random suffix, for example "photo-20-kqbad.png".
        while (targetFile.exists()) {
            if (suffixNumber < 20) {
                targetFile = new File(saveDirectory, fileName + "-" + suffixNumber + extension);
            } else {
                targetFile = new File(saveDirectory, fileName + "-" + suffixNumber + "-" + createRandomSuffix() + extension);
            }
            suffixNumber++;
        }

        return targetFile;
    }

    private String createRandomSuffix() {
        StringBuilder suffix = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < 5; i++) {
            // Appends five lowercase letters, 'a' through 't'.
            suffix.append((char)(random.nextInt(20) + 97));
        }

        return suffix.toString();
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... values) {
        reportProgress(values);
    }

    protected void reportProgress(ProgressUpdate... values) {
        // Only the first update of a batch is forwarded.
        listener.progressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(String fullImagePath) {
        handleResult(fullImagePath);
    }

    protected void handleResult(String fullImagePath) {
        super.onPostExecute(fullImagePath);

        // A cancelled task reports neither success nor failure.
        if (!isCancelled()) {
            if (fullImagePath != null) {
                listener.successful(fullImagePath);
            } else {
                listener.failed(url);
            }
        }
    }
}
