package com.garrotor.advert.internal.urlhandling;

/**
 * Opens the URLs of one kind (tel:, sms:, web...) that an ad navigates to.
 */
public abstract class UrlOpener {

    /** Hears that opening a URL left the application. */
    public interface UrlOpenerListener {
        void onLeaveApplication();
    }

    private final UrlOpenerListener listener;

    protected UrlOpener(UrlOpenerListener listener) {
        this.listener = listener;
    }

    /** @return true when the URL was this opener's to handle */
    public abstract boolean openUrl(String url);

    protected void notifyUrlOpened() {
        if (listener != null) {
            listener.onLeaveApplication();
        }
    }
}
