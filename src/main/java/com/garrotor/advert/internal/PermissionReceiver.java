package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.adattribution.VerveSupportService;

/**
 * Hears the answer of the storage permission request a VRVSDK share with an image made: once granted, the share
 * goes on with the image download.
 */
public class PermissionReceiver extends VRVSDKBridge.ShareRequestReceiver {

    private final VRVSDKBridge bridge;

    public PermissionReceiver(VRVSDKBridge bridge) {
        bridge.super();
        this.bridge = bridge;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
        boolean granted = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
        if (requestCode == VerveSupportService.REQUEST_STORAGE_PERMISSIONS_SHARE_CODE) {
            if (granted) {
                bridge.jsInterface.handleDownload(service, text, url, imageUrl, jsCallback);
            }
            bridge.unregisterPermissionReceiver();
        }
    }
}
