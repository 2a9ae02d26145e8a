/*
 * Connects a metered paywall to PaywallHandler. init reads the authentication URL, registration
 * URL, publisher group and free page-view count from user preferences, then builds a Publisher and
 * the Paywall. authorizeContent asks the paywall about each item synchronously and hands it two
 * runnables, which report a finished or canceled login to the same listener. Login is automatic,
 * and no login intent, user id or logout is offered.
 */
package com.garrotor.droid.journalcourier.v2.paywall.wehco;

import android.content.Context;
import android.content.Intent;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;

import eu.alritra.wehco.paywall.Paywall;
import eu.alritra.wehco.paywall.Publisher;
import eu.alritra.wehco.paywall.TimesFreePressPublisher;

public class WehcoPaywallHandler extends PaywallHandler {

    /**
     * Created in init and used by authorizeContent to check access.
     */
    private Paywall paywall;

    @Override
    public void init(Context context) {
        UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        // Missing string values fall back to "" and are trimmed; the free page-view count defaults
        // to 0.
        String authenticationUrl = userPreferences.getValue("wehco_authentication_url", "").trim();
        String registrationUrl = userPreferences.getValue("wehco_registration_url", "").trim();
        String pubGroup = userPreferences.getValue("wehco_pub_group", "").trim();
        int freePageViews = userPreferences.getInt("wehco_free_page_views", 0);
        eventLogger.logDebugConfig("WehcoPaywallHandler-init", "wehco_authentication_url: " + authenticationUrl  + ", wehco_registration_url: " + registrationUrl  + ", wehco_pub_group: " + pubGroup
                + ", wehco_free_page_views: " + freePageViews);

        Publisher publisher;
        if("arkansas_democrat_gazette".equals(pubGroup)) {
            publisher = new TimesFreePressPublisher(authenticationUrl, registrationUrl);
        } else {
            publisher = new TimesFreePressPublisher(authenticationUrl, registrationUrl);
        }

        paywall = new Paywall(context, freePageViews, publisher);
    }

    @Override
    public void deInit() {
        //no-op
    }

    @Override
    public void authorizeContent(DisplayBlock db, final ContentItem contentItem, final PaywallListener listener) {
        // The listener is used without a null check throughout, so callers must pass one. Items
        // without a GUID skip the paywall, because checkAccess is keyed by GUID.
        if(contentItem.getGuid() == null) {
            listener.onAuthorizeContentSuccess();
        } else if(db.isBreaking()) {
            listener.onAuthorizeContentSuccess();
        } else {
            eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "authorize content for article:: " + contentItem.getTitle());
            // The paywall gets these runnables to report a login that finishes or is canceled;
            // both report to the listener that also gets the access result.
            Runnable loginCompletedCallback = new Runnable() {
                @Override
                public void run() {
                    eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "login success");
                    listener.onLoginSuccess();
                }
            };
            Runnable loginCanceledCallback = new Runnable() {
                @Override
                public void run() {
                    eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "login canceled");
                    listener.onLoginFailed(new IllegalStateException("login failed"));
                }
            };
            // The boolean decides success or failure right away; login outcomes are reported
            // separately, through the runnables.
            boolean finalResult = paywall.checkAccess(contentItem.getGuid(), loginCompletedCallback, loginCanceledCallback);
            if(finalResult) {
                eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "authorize content success");
                listener.onAuthorizeContentSuccess();
            } else {
                eventLogger.logDebugPaywall("WehcoPaywallHandler-authorizeContent", "authorize content failed");
                listener.onAuthorizeContentFailed(new IllegalStateException("authorize content failed"));
            }
        }
    }

    @Override
    public LoginApproach getLoginApproach() {
        return PaywallHandler.LoginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        // Explicit login is not supported, so failure is reported at once.
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for WehcoPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public String getUserId() {
        // No user id is exposed.
        return null;
    }

    @Override
    public boolean isLogoutEnabled() {
        // Logout is turned off, in line with the no-op logout below.
        return false;
    }

    @Override
    public void logout(PaywallLogoutListener listener) {
        //no-op
    }
}
