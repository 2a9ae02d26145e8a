package com.garrotor.advert.internal;

import android.content.BroadcastReceiver;

/**
 * Hears the answer of a storage permission request made to download a file, and keeps the URL to download.
 */
public abstract class DownloadPermissionReceiver extends BroadcastReceiver {

    protected String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
