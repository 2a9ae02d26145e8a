package com.garrotor.advert.internal;

/**
 * State shared by all ads of the process: whether one of them is expanded (no new ad loads meanwhile).
 */
public final class GlobalState {

    private static volatile boolean adExpanded;

    private GlobalState() {
    }

    public static void setAdExpanded(boolean expanded) {
        adExpanded = expanded;
    }

    public static boolean getAdExpanded() {
        return adExpanded;
    }
}
