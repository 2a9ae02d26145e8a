package com.garrotor.advert;

/**
 * The VRVSDK calls an ad's JavaScript makes on the bridge {@code inova_android_vrvsdk}, and the two steps of a share
 * the bridge runs itself (download of the shared image, then the share intent).
 */
public interface VRVSDKJavascriptInterface {
    void canOpen(String url, String jsCallback);

    void share(String service, String text, String url, String imageUrl, String jsCallback);

    void handleDownload(String service, String text, String url, String imageUrl, String jsCallback);

    void runShareIntent(String service, String text, String url, String imageFilePath, String jsCallback);

    void scheduleLocalNotification(String text, String date, String jsCallback);

    void setWindowTransparent(String jsCallback);

    void onSubscribeScrollDataListener(String jsCallback);

    void onUnsubscribeScrollDataListener(String jsCallback);

    void sendScrollDataEvent(String jsonObject);

    void getMediaPlaybackRequiresUserAction(String jsCallback);

    void setTouchIgnoreZones(String json, String jsCallback);

    void getDeviceAttributes(String jsCallback);

    void subscribeDeviceAttributesListener(String jsCallback);

    void unsubscribeDeviceAttributesListener(String jsCallback);
}
