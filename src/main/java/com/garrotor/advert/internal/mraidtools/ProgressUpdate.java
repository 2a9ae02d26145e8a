/*
 * Carries one fixed snapshot of a download's progress: byte counts held as doubles, the server
 * host and the target file name, passed from the download task to its listener.
 */
package com.garrotor.advert.internal.mraidtools;

/**
 * Class that represents progressUpdate states related to the image download
 */
public class ProgressUpdate {

    /**
     * Set to -1 when the server sends no usable Content-Length, and current is then also -1 for
     * the first update.
     */
    private final double totalLength;
    private final double current;
    private final String host;
    private final String fileName;

    public ProgressUpdate(double totalLength, double current, String host, String fileName) {
        this.totalLength = totalLength;
        this.current = current;
        this.host = host;
        this.fileName = fileName;
    }

    public double getTotalLength() {
        return totalLength;
    }

    public double getCurrent() {
        return current;
    }

    public String getHost() {
        return host;
    }

    public String getFileName() {
        return fileName;
    }
}
