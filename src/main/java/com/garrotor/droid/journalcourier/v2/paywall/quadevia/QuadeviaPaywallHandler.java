/*
 * Connects the metered paywall library to the app's PaywallHandler contract. init makes sure the
 * library singleton is initialized, enables it, and installs this handler as its callback target.
 * authorizeContent stores the caller's listener and starts an asynchronous validation; the
 * ta_onValidation* callbacks later report the outcome to that stored listener. Login is automatic,
 * so the login and logout entry points do nothing or fail at once. The single listener field is
 * the only state shared between requests and callbacks, so only the most recent authorizeContent
 * caller hears results.
 */
package com.garrotor.droid.journalcourier.v2.paywall.quadevia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import com.quadevia.paywall.TaMeteredPaywall;
import com.quadevia.paywall.TaMeteredPaywallCallbacks;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;

import java.util.Date;

import org.json.JSONException;

/**
 * This implementation is for using quadevia paywall (TaMeteredPaywall)
 */

public class QuadeviaPaywallHandler extends PaywallHandler implements TaMeteredPaywallCallbacks {
    /**
     * Set by authorizeContent and read by the validation callbacks and ta_killAppFromPaywall. It
     * stays null until the first authorizeContent call, and until then those callbacks only log.
     */
    private PaywallListener listener;


    /**
     * Trimmed app id from the user preferences key "quadevia_app_id", or "" when unset. Init, the
     * status check and validation all read it through this method, so they always use the same id.
     */
    public static String getAPPID() {
        return VerveApplication.getInstance().getCAPI().getUserPreferences().getValue("quadevia_app_id", "").trim();
    }

    /**
     * The null check lets this run before initPaywall has ever created the instance.
     */
    public static boolean isPaywallInitialized() {
        // init status 1 means the paywall is initialized and ready
        return TaMeteredPaywall.getInstance() != null && TaMeteredPaywall.getInstance().getInitStatus(getAPPID()) == 1;
    }

    /**
     * Creates the singleton with the application context and the private prefs file
     * "ta_metered_paywall". It then installs callbacks and starts init, in that order, so the init
     * result reaches those callbacks.
     */
    public static void initPaywall() {
        TaMeteredPaywall.initInstance(VerveApplication.getInstance().getApplicationContext(), VerveApplication.getInstance().getSharedPreferences("ta_metered_paywall", Context.MODE_PRIVATE));
        // These interim callbacks only log the init outcome. Every other hook is a no-op until
        // init() replaces them with this handler.
        TaMeteredPaywall.getInstance().setCallbacks(new TaMeteredPaywallCallbacks() {
            @Override
            public String ta_paywallCallbackActivityName() {
                // getClass() here is the anonymous class, which sits in this handler's package, so
                // it yields the same name as the handler's own method.
                return this.getClass().getPackage().getName();
            }

            @Override
            public void ta_onInitPaywallSuccess(String app_id, String[] callbackParams) {
                VerveApplication.getInstance().getEventLogger().logDebugPaywall("QuadeviaPaywallHandler-initPaywall-ta_onInitPaywallSuccess", "init success");
            }

            @Override
            public void ta_onInitPaywallError(int status, String app_id, String[] callbackParams) {
                VerveApplication.getInstance().getEventLogger().logErrorPaywall("QuadeviaPaywallHandler-initPaywall-ta_onInitPaywallError", "error status: " + status);
            }

            @Override
            public void ta_onValidationSuccess(String app_id, String ACI, String[] callbackParams) {
            }

            @Override
            public void ta_onValidationFail(String app_id, String ACI, String[] callbackParams) {
            }

            @Override
            public void ta_onValidationError(int status, String app_id, String ACI,
                                             String[] callbackParams) {
            }

            @Override
            public void ta_onLogoutSuccess(String app_id, String[] callbackParams) {
            }

            @Override
            public void ta_onLogoutError(int status, String app_id, String[] callbackParams) {
            }

            @Override
            public void ta_onClosePaywall() {
            }

            @Override
            public void ta_killAppFromPaywall() {
            }
        });
        final String app_id = getAPPID();
        VerveApplication.getInstance().getEventLogger().logDebugConfig("QuadeviaPaywallHandler-initPaywall", "appId: " + app_id);
        // The library's debug flag follows the app logger. No callback params are passed.
        TaMeteredPaywall.getInstance().ta_initPaywall(app_id, Logger.isDebugEnabled(), null);

    }

    /**
     * Runs initPaywall only when the status is not ready. Setting callbacks to this handler
     * afterwards replaces the logging-only ones, so validation results reach authorizeContent's
     * listener.
     */
    @Override
    public void init(Context context) {
        if (!isPaywallInitialized()) {
            initPaywall();
        }
        TaMeteredPaywall.getInstance().setEnablePaywall(true);
        TaMeteredPaywall.getInstance().setCallbacks(this);


    }

    /**
     * Only disables the paywall; the instance and callbacks stay. The popup's onDestroy checks
     * this flag before reporting a close.
     */
    @Override
    public void deInit() {
        TaMeteredPaywall.getInstance().setEnablePaywall(false);
    }

    @Override
    public void authorizeContent(DisplayBlock block, ContentItem contentItem, PaywallListener listener) {
        // Overwrites any earlier listener. If two requests overlap, both results go to the latest
        // one.
        this.listener = listener;
        if (!isPaywallInitialized()) {
            // When the paywall is not ready, the content is reported as authorized at once and no
            // validation request is made.
            listener.onAuthorizeContentSuccess();
        } else {
            try {
                final String app_id = getAPPID();
                // The result arrives asynchronously through ta_onValidationSuccess,
                // ta_onValidationFail or ta_onValidationError.
                TaMeteredPaywall.getInstance().ta_validateContent(app_id, getACI(contentItem), false, true, null);
            } catch (JSONException e) {
                eventLogger.logErrorPaywall("QuadeviaPaywallHandler-authorizeContent", "authorize content failed: " + e.toString());
                // A JSONException here is reported synchronously as a failure, and no callback
                // follows.
                listener.onAuthorizeContentFailed(e);
            }
        }
    }

    /**
     * Builds "<today as yyyyMMdd>/fullstory/<encoded external id>" using the device's current
     * local date. The same item therefore gets a different ACI each day. Example: id "a b/c" gives
     * ".../fullstory/a%20b%2Fc".
     */
    private String getACI(ContentItem contentItem) {
        return String.format("%s/fullstory/%s", DateFormat.format("yyyyMMdd", new Date()), Uri.encode(contentItem.getExternalId()));
    }

    @Override
    public LoginApproach getLoginApproach() {
        return LoginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        // Always fails, because getLoginApproach reports AUTO_LOGIN.
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for QuadeviaPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public boolean isLogoutEnabled() {
        return false;
    }

    @Override
    public void logout(PaywallLogoutListener listener) {

    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public String ta_paywallCallbackActivityName() {
        return this.getClass().getPackage().getName();
    }

    @Override
    public void ta_onInitPaywallSuccess(String app_id, String[] callbackParams) {
        eventLogger.logDebugPaywall("QuadeviaPaywallHandler-ta_onInitPaywallSuccess", "init success");
    }

    @Override
    public void ta_onInitPaywallError(int status, String app_id, String[] callbackParams) {
        eventLogger.logErrorPaywall("QuadeviaPaywallHandler-ta_onInitPaywallError", "init error - status: " + status);
    }

    /**
     * Forwards success to the listener from the latest authorizeContent call.
     */
    @Override
    public void ta_onValidationSuccess(String app_id, String ACI, String[] callbackParams) {
        eventLogger.logDebugPaywall("QuadeviaPaywallHandler-ta_onInitPaywallSuccess", "authorize content success");
        if (listener != null) {
            listener.onAuthorizeContentSuccess();
        }
    }

    @Override
    public void ta_onValidationFail(String app_id, String ACI, String[] callbackParams) {
        eventLogger.logWarningPaywall("QuadeviaPaywallHandler-ta_onValidationFail", " authorize content failed");
        if (listener != null) {
            listener.onAuthorizeContentFailed(new IllegalStateException("authorize content failed"));
        }
    }

    /**
     * Unlike ta_onValidationFail, the exception message carries the library's status code.
     */
    @Override
    public void ta_onValidationError(int status, String app_id, String ACI, String[] callbackParams) {
        eventLogger.logErrorPaywall("QuadeviaPaywallHandler-ta_onValidationError", "authorize content error - status: " + status);
        if (listener != null) {
            listener.onAuthorizeContentFailed(new IllegalStateException("authorize content failed - status:" + status));
        }
    }

    @Override
    public void ta_onLogoutSuccess(String app_id, String[] callbackParams) {
        eventLogger.logDebugPaywall("QuadeviaPaywallHandler-ta_onLogoutSuccess", "logout success");
    }

    @Override
    public void ta_onLogoutError(int status, String app_id, String[] callbackParams) {
        eventLogger.logErrorPaywall("QuadeviaPaywallHandler-ta_onLogoutError", "logout error - status: " + status);

    }

    /**
     * The popup activity calls this from onDestroy while the paywall is enabled.
     */
    @Override
    public void ta_onClosePaywall() {
        eventLogger.logDebugPaywall("QuadeviaPaywallHandler-ta_onClosePaywall", "popup closed");
    }

    /**
     * Reached when the user confirms "Exit?" in the popup. It is reported to the last
     * authorizeContent listener as a login failure.
     */
    @Override
    public void ta_killAppFromPaywall() {
        eventLogger.logWarningPaywall("QuadeviaPaywallHandler-ta_killAppFromPaywall", "popup closed - not authorized to see content!!!");
        if (listener != null) {
            listener.onLoginFailed(new IllegalStateException("login failed"));
        }
    }
}
