package com.garrotor.advert;

/**
 * The MRAID 2.0 calls an ad's JavaScript makes on the bridge {@code inova_android_mraid}.
 */
public interface MRAIDJavascriptInterface {
    String getState();

    String getVersion();

    String getPlacementType();

    void useCustomClose(boolean useCustomClose);

    void expand();

    void expand(String url);

    void resize();

    void setResizeProperties(String properties);

    String getResizeProperties();

    void close();

    boolean isViewable();

    void open(String url);

    void setExpandProperties(String properties);

    String getExpandProperties();

    void setOrientationProperties(String properties);

    String getOrientationProperties();

    String getMaxSize();

    String getScreenSize();

    String getCurrentPosition();

    String getDefaultPosition();

    boolean supports(String feature);

    void storePicture(String url);

    void createCalendarEvent(String eventJson);

    void playVideo(String url);

    void onAddEventListener();

    void onRemoveEventListener();
}
