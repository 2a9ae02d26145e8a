package com.garrotor.droid.journalcourier.v2.paywall.lee;

import android.content.Context;
import android.content.Intent;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLoginDialog;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;

import eu.alritra.stl.Paywall;
import eu.alritra.stl.ResponseListener;
import eu.alritra.stl.access.CheckAccessResponse;

/** The St. Louis (Lee) paywall: Solrora decides each article, readers sign in with their Blox account. */
public class StLouisPaywallHandler extends PaywallHandler {

    private Context context;
    private Paywall paywall;

    @Override
    public void init(Context context) {
        this.context = context;
        String solroraUrl = PaywallUtils.getPaywallParam("stl_paywall_solrora_url");
        String company = PaywallUtils.getPaywallParam("stl_paywall_solrora_company");
        String property = PaywallUtils.getPaywallParam("stl_paywall_solrora_property");
        String bloxUrl = PaywallUtils.getPaywallParam("stl_paywall_blox_url");
        eventLogger.logDebugConfig("StLouisPaywallHandler-init", "stl_paywall_solrora_url: " + solroraUrl
                + ", company: " + company + ", property: " + property + ", stl_paywall_blox_url: " + bloxUrl);
        paywall = new Paywall(context, solroraUrl, company, property, bloxUrl,
                PaywallUtils.getPaywallParam("stl_paywall_blox_key"), PaywallUtils.getPaywallParam("stl_paywall_blox_secret"));
    }

    @Override
    public void deInit() {
        // nothing is kept open between articles
    }

    @Override
    public void authorizeContent(DisplayBlock block, ContentItem contentItem, final PaywallListener listener) {
        if (handleIgnorePremiumContent(contentItem, listener)) {
            return;
        }
        paywall.checkAccess(contentItem.getGuid(), new ResponseListener<CheckAccessResponse>() {
            @Override
            public void onResponse(Paywall paywall, CheckAccessResponse response, Throwable error) {
                if (error != null) {
                    eventLogger.logDebugPaywall("StLouisPaywallHandler-authorizeContent", "failed: " + error.getMessage());
                    listener.onAuthorizeContentFailed(new IllegalStateException(error));
                } else if (response.isAuthorized()) {
                    eventLogger.logDebugPaywall("StLouisPaywallHandler-authorizeContent", "authorize content success");
                    listener.onAuthorizeContentSuccess();
                } else {
                    eventLogger.logDebugPaywall("StLouisPaywallHandler-authorizeContent", "requires login");
                    listener.onRequiresLogin();
                }
            }
        });
    }

    @Override
    public LoginApproach getLoginApproach() {
        return LoginApproach.USE_LOGIN;
    }

    @Override
    public void login(final PaywallListener listener) {
        PaywallLoginDialog.show(context, null, new PaywallLoginDialog.Callback() {
            @Override
            public void onLogin(String username, String password) {
                paywall.login(username, password, new ResponseListener<String>() {
                    @Override
                    public void onResponse(Paywall paywall, String user, Throwable error) {
                        if (error != null) {
                            eventLogger.logDebugPaywall("StLouisPaywallHandler-login", "login failed: " + error.getMessage());
                            listener.onLoginFailed(new IllegalStateException(error));
                        } else {
                            eventLogger.logDebugPaywall("StLouisPaywallHandler-login", "login success");
                            listener.onLoginSuccess();
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                listener.onLoginFailed(new IllegalStateException("login canceled"));
            }
        });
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
    public void logout(PaywallLogoutListener listener) {
        paywall.logout();
        if (listener != null) {
            listener.onLogoutSuccess();
        }
    }
}
