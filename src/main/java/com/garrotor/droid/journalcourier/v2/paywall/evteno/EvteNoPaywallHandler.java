package com.garrotor.droid.journalcourier.v2.paywall.evteno;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evteno.android.EvteNo;
import com.evteno.android.EvteNoDelegate;
import com.evteno.android.EvteNoException;
import com.evteno.android.activities.Cover;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;

/**
 * The EvteNo meter: every article opened is a tick in the publication's zone (evteno_zoneuuid). A soft wall shows
 * the library's reminder; at a hard wall the article is refused and the cover (sign in, subscribe) opens as the
 * login screen, and closing it closes the article.
 */
public class EvteNoPaywallHandler extends PaywallHandler {

    private Context context;
    private PaywallListener listener;
    private String zoneID;
    private String apiKey;

    private final EvteNoDelegate delegate = new EvteNoDelegate() {
        @Override
        public String getAPIKey() {
            return apiKey;
        }

        @Override
        public String getZoneID() {
            return zoneID;
        }

        @Override
        public boolean tickPreCheck(String zone) {
            return !TextUtils.isEmpty(zone);
        }

        @Override
        public void tickSucceeded(String zone, String tickResponse) {
            eventLogger.logDebugPaywall("EvteNoPaywallHandler-tickSucceeded", tickResponse);
            if (listener != null) {
                listener.onAuthorizeContentSuccess();
            }
        }

        @Override
        public void tickFailed(String zone, String tickResponse) {
            eventLogger.logDebugPaywall("EvteNoPaywallHandler-tickFailed", tickResponse);
            if (listener != null) {
                listener.onAuthorizeContentFailed(new IllegalStateException("EvteNo wall reached: " + tickResponse));
            }
        }

        @Override
        public void tickError(String zone, String tickResponse, EvteNoException exception) {
            eventLogger.logWarningPaywall("EvteNoPaywallHandler-tickError", tickResponse);
            if (listener != null) {
                listener.onAuthorizeContentFailed(exception);
            }
        }

        /** The library shows the soft walls' reminder; a hard wall's cover opens as this paywall's login. */
        @Override
        public boolean shouldPresentLightbox() {
            EvteNo evteNo = EvteNo.getInstance();
            return !(evteNo.hasActiveBorder() && evteNo.getActiveBorder().getStop());
        }

        @Override
        public void willPresentLightbox() {
            eventLogger.logDebugPaywall("EvteNoPaywallHandler-willPresentLightbox", "border " + EvteNo.getInstance().getActiveBorderID());
        }

        @Override
        public void didPresentLightbox() {
            eventLogger.logDebugPaywall("EvteNoPaywallHandler-didPresentLightbox", "border " + EvteNo.getInstance().getActiveBorderID());
        }
    };

    @Override
    public void init(Context context) {
        this.context = context;
        zoneID = PaywallUtils.getPaywallParam("evteno_zoneuuid");
        apiKey = PaywallUtils.getPaywallParam("evteno_api_key");
        eventLogger.logDebugConfig("EvteNoPaywallHandler-init", "evteno_zoneuuid: " + zoneID);
        EvteNo.getInstance().initialize(context, delegate);
    }

    @Override
    public void deInit() {
        listener = null;
    }

    @Override
    public void authorizeContent(DisplayBlock block, ContentItem contentItem, PaywallListener paywallListener) {
        if (handleIgnorePremiumContent(contentItem, paywallListener)) {
            return;
        }
        listener = paywallListener;
        EvteNo.getInstance().tick(contentItem.getGuid());
    }

    @Override
    public LoginApproach getLoginApproach() {
        return LoginApproach.USE_LOGIN_INTENT;
    }

    @Override
    public void login(PaywallListener paywallListener) {
        paywallListener.onLoginFailed(new IllegalStateException("login failed! the EvteNo cover is the login"));
    }

    @Override
    public Intent getLoginIntent() {
        return new Intent(context, Cover.class)
                .putExtra(EvteNo.EXTRA_CONTENT_ID, EvteNo.getInstance().getLatestContentID())
                .putExtra(EvteNo.EXTRA_ACCESS_STATUS, EvteNo.ACCESS_STATUS_THRESHOLD);
    }

    @Override
    public String getUserId() {
        return EvteNo.getInstance().getActiveUserEmail();
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(PaywallLogoutListener paywallLogoutListener) {
        EvteNo.getInstance().logOut();
        if (paywallLogoutListener != null) {
            paywallLogoutListener.onLogoutSuccess();
        }
    }
}
