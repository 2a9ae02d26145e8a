/*
 * Base for paywall handlers. Subclasses authorize content, log in and log out, and report results
 * through listener callbacks. The base holds options that PaywallUtils copies in through the
 * setters, plus helpers that check chained key=value configuration. The constructor reads the
 * event logger from the VerveApplication singleton, so the application must exist before any
 * handler is built.
 */
package com.garrotor.droid.journalcourier.v2.paywall;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.Locale;

public abstract class PaywallHandler {

    protected EventLogger eventLogger;

    protected boolean handleIsPremium;

    protected boolean showOnPhotoGallery;

    protected boolean showOnVideoGallery;

    /**
     * Stays 0 unless set; PaywallUtils passes -1 when the preference has no free option.
     */
    protected int freeViewsCount;

    protected String reset;

    public PaywallHandler() {

        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    public enum LoginApproach {
        AUTO_LOGIN,
        USE_LOGIN,
        USE_LOGIN_INTENT
    }

    public abstract void init(Context context);

    public abstract void deInit();

    public abstract void authorizeContent(DisplayBlock contentItem, ContentItem itemObject, PaywallListener paywallListener);

    public abstract LoginApproach getLoginApproach();

    public abstract void login(PaywallListener paywallListener);

    public abstract Intent getLoginIntent();

    public abstract String getUserId();

    public abstract boolean isLogoutEnabled();

    public abstract void logout(PaywallLogoutListener paywallLogoutListener);

    public void setHandleIsPremium(boolean handleIsPremium) {
        this.handleIsPremium = handleIsPremium;
    }

    public void setShowOnPhotoGallery(boolean showOnPhotoGallery) {
        this.showOnPhotoGallery = showOnPhotoGallery;
    }

    public void setShowOnVideoGallery(boolean showOnVideoGallery) {
        this.showOnVideoGallery = showOnVideoGallery;
    }

    public void setFreeViewsCount(int freeViewsCount) {
        this.freeViewsCount = freeViewsCount;
    }

    public void setReset(String reset) {
        this.reset = reset;
    }


    /**
     * Lets a subclass settle authorization early. When premium handling is on and the item is not
     * premium, it reports success and returns true, so no further check or second callback should
     * follow. With premium handling off it returns false without reading the item.
     */
    protected boolean handleIgnorePremiumContent(ContentItem itemObject, PaywallListener paywallListener) {
        boolean listenerNotified = false;
        if (handleIsPremium && !itemObject.isPremium()) {
            paywallListener.onAuthorizeContentSuccess();
            listenerNotified = true;
        }
        return listenerNotified;
    }

    @Override
    public String toString() {

        return "handleIsPremium: " + handleIsPremium
                + ", showOnPhotoGallery: " + showOnPhotoGallery
                + ", showOnVideoGallery: " + showOnVideoGallery
                + ", freeViewsCount: " + freeViewsCount
                + ", reset: " + reset;
    }

    /**
     * True when some item splits on '=' into exactly two parts, its lowercased key equals
     * keyToSearch and its value is non-blank. keyToSearch must be lower case to match. "Key = v"
     * matches "key", but "key=" and "key = " split into one part and are skipped.
     */
    private static boolean isKeyInPresentAndValid(String[] chainedParams, String keyToSearch) {
        boolean isKeyInPresent = false;

        for (String item : chainedParams) {
            String[] key_value = item.split("\\s*=\\s*");
            if (key_value.length == 2) {
                String currentKey = null;

                if (key_value[0] != null) {
                    currentKey = key_value[0].toLowerCase(Locale.getDefault());
                }

                if (keyToSearch.equals(currentKey)) {
                    if (key_value[1] != null && !TextUtils.isEmpty(key_value[1].trim())) {
                        isKeyInPresent = true;
                        break;
                    }
                }
            }
        }
        return isKeyInPresent;
    }

    /**
     * True when requiredParams is null or empty, or when every required key is present with a
     * value; it stops at the first missing key.
     */
    public static boolean checkPaywallConfigParams(String[] chainedParams, String[] requiredParams) {
        boolean areParamsOk = true;

        if (requiredParams != null) {
            for (String param : requiredParams) {
                if (!isKeyInPresentAndValid(chainedParams, param)) {
                    areParamsOk = false;
                    break;
                }
            }
        }
        return areParamsOk;
    }
}
