package com.garrotor.droid.journalcourier.v2.paywall.dispatch;

import android.content.Context;
import android.content.Intent;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;

import eu.alritra.dispatch.paywall.AccessCallback;
import eu.alritra.dispatch.paywall.ErrorCode;
import eu.alritra.dispatch.paywall.LogoutCallback;
import eu.alritra.dispatch.paywall.Paywall;

/** The Dispatch paywall: the library checks the stored sign-in and the product, and shows its own dialogs. */
public class DispatchPaywallHandler extends PaywallHandler {

    private Paywall paywall;

    @Override
    public void init(Context context) {
        String baseUrl = PaywallUtils.getPaywallParam("dispatch_pw_base_url");
        String registerUrl = PaywallUtils.getPaywallParam("dispatch_pw_register_url");
        String forgotPasswordUrl = PaywallUtils.getPaywallParam("dispatch_pw_forgot_password_url");
        String contactSupportUrl = PaywallUtils.getPaywallParam("dispatch_pw_contact_support_url");
        String privacyPolicyUrl = PaywallUtils.getPaywallParam("dispatch_pw_privacy_policy_url");
        String subscribeUrl = PaywallUtils.getPaywallParam("dispatch_pw_subscribe_url");
        String productName = PaywallUtils.getPaywallParam("dispatch_pw_product_name");
        eventLogger.logDebugConfig("DispatchPaywallHandler-init", "dispatch_pw_base_url: " + baseUrl
                + ", dispatch_pw_product_name: " + productName + ", dispatch_pw_subscribe_url: " + subscribeUrl);
        paywall = new Paywall(context, productName, baseUrl, registerUrl, forgotPasswordUrl, privacyPolicyUrl,
                contactSupportUrl, subscribeUrl, null, null, null);
    }

    @Override
    public void deInit() {
        paywall.dismissAllDialogs();
    }

    @Override
    public void authorizeContent(DisplayBlock block, ContentItem contentItem, final PaywallListener listener) {
        if (handleIgnorePremiumContent(contentItem, listener)) {
            return;
        }
        paywall.checkAccess(new AccessCallback() {
            @Override
            public void accessAllowed() {
                eventLogger.logDebugPaywall("DispatchPaywallHandler-authorizeContent", "access allowed");
                listener.onAuthorizeContentSuccess();
            }

            @Override
            public void accessDenied(ErrorCode errorCode) {
                // the reader declined to sign in or subscribe: the article closes
                eventLogger.logDebugPaywall("DispatchPaywallHandler-authorizeContent", "access denied: " + errorCode);
                listener.onLoginFailed(new IllegalStateException(errorCode.name()));
            }
        });
    }

    @Override
    public LoginApproach getLoginApproach() {
        return LoginApproach.AUTO_LOGIN;
    }

    @Override
    public void login(PaywallListener listener) {
        listener.onLoginFailed(new IllegalStateException("login failed! auto login is used for DispatchPaywallHandler"));
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public String getUserId() {
        return paywall.getUserId();
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(final PaywallLogoutListener listener) {
        paywall.logout(new LogoutCallback() {
            @Override
            public void success() {
                if (listener != null) {
                    listener.onLogoutSuccess();
                }
            }

            @Override
            public void error() {
                if (listener != null) {
                    listener.onLogoutFailed();
                }
            }
        });
    }
}
