/*
 * Adds one file to the device media store: connect() opens the scanner connection, the connected
 * callback requests a scan of the stored path, and the completion callback closes the connection.
 */
package com.garrotor.advert.internal.mraidtools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileMediaScan
        implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection scanner;
    private final String filePath;

    public FileMediaScan(Context appContext, String filePath) {
        this.filePath = filePath;
        scanner = new MediaScannerConnection(appContext, this);
    }

    public void connect() {
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        // Disconnecting here ends the connection once the single scan has finished, so no later
        // call is needed.
        scanner.disconnect();
    }
}
