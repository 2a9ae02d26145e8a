package com.garrotor.droid.journalcourier.v2.paywall.solrora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLoginDialog;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallLogoutListener;
import com.garrotor.droid.journalcourier.v2.paywall.PaywallUtils;
import com.solrora.PayMeterLib.PMErr;
import com.solrora.PayMeterLib.PayMeter;
import com.solrora.PayMeterLib.PayMeterAgent;
import com.solrora.PayMeterLib.PayMeterDelegate;

import org.json.JSONObject;

/**
 * The Solrora PayMeter paywall: each article is authorized by the meter; when it asks for a login the user signs in
 * with name and password. The meter's session and user are kept between starts.
 */
public class SolroraPaywallHandler extends PaywallHandler {

    private static final String PREFS = "solrora_paywall";
    private static final String SESSION_ID = "session_id";
    private static final String USER_ID = "user_id";

    private Context context;
    private SharedPreferences preferences;
    private PayMeter payMeter;
    private String authorizeUrl;
    private String signInUrl;
    private String passwordUrl;

    /** The preference keys of the authorize, sign-in and forgotten-password URLs. */
    protected String[] getUrlKeys() {
        return new String[]{"solrora_authorize_url", "solrora_sign_in_url", "solrora_password_url"};
    }

    /** A URL from the user preference of that name, else from the same key chained in the paywall preference. */
    protected String getUrl(String key) {
        String value = PaywallUtils.getPaywallParam(key);
        if (TextUtils.isEmpty(value)) {
            value = PaywallUtils.getPaywallChainedParameterValue(context, key);
        }
        return value;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        String[] keys = getUrlKeys();
        authorizeUrl = getUrl(keys[0]);
        signInUrl = getUrl(keys[1]);
        passwordUrl = getUrl(keys[2]);
        eventLogger.logDebugConfig(tag("init"), keys[0] + ": " + authorizeUrl
                + ", " + keys[1] + ": " + signInUrl + ", " + keys[2] + ": " + passwordUrl);
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        payMeter = new PayMeter(context.getApplicationContext(), preferences.getString(SESSION_ID, null),
                preferences.getString(USER_ID, null), null);
    }

    private String tag(String method) {
        return getClass().getSimpleName() + "-" + method;
    }

    @Override
    public void deInit() {
        saveSession();
    }

    private void saveSession() {
        preferences.edit().putString(SESSION_ID, payMeter.getSessionID()).putString(USER_ID, payMeter.getUserID()).apply();
    }

    @Override
    public void authorizeContent(DisplayBlock block, ContentItem contentItem, final PaywallListener listener) {
        if (handleIgnorePremiumContent(contentItem, listener)) {
            return;
        }
        payMeter.authorizeContent(contentItem.getGuid(), authorizeUrl, new Delegate(listener) {
            @Override
            public void payMeterContentAuthorized(PayMeterAgent agent, JSONObject dict) {
                allowed("content authorized");
            }

            @Override
            public void payMeterWarning(PayMeterAgent agent, JSONObject dict) {
                allowed("content authorized with warning");
            }

            @Override
            public void payMeterRequiresLogin(PayMeterAgent agent, JSONObject dict) {
                saveSession();
                eventLogger.logDebugPaywall(tag("authorizeContent"), "requires login");
                listener.onRequiresLogin();
            }

            @Override
            public void payMeterFailed(PayMeterAgent agent, PMErr reason) {
                eventLogger.logDebugPaywall(tag("authorizeContent"), "failed: " + reason);
                listener.onAuthorizeContentFailed(new IllegalStateException(String.valueOf(reason)));
            }
        });
    }

    @Override
    public LoginApproach getLoginApproach() {
        return LoginApproach.USE_LOGIN;
    }

    @Override
    public void login(final PaywallListener listener) {
        PaywallLoginDialog.show(context, passwordUrl, new PaywallLoginDialog.Callback() {
            @Override
            public void onLogin(String username, String password) {
                payMeter.login(username, password, signInUrl, new Delegate(listener) {
                    @Override
                    public void payMeterLoginSuccess(PayMeterAgent agent, JSONObject dict) {
                        saveSession();
                        eventLogger.logDebugPaywall(tag("login"), "login success");
                        listener.onLoginSuccess();
                    }
                });
            }

            @Override
            public void onCancel() {
                listener.onLoginFailed(new IllegalStateException(PMErr.PMErrLoginCancelled.toString()));
            }
        });
    }

    @Override
    public Intent getLoginIntent() {
        return null;
    }

    @Override
    public String getUserId() {
        String userId = payMeter.getUserID();
        return TextUtils.isEmpty(userId) ? null : userId;
    }

    @Override
    public boolean isLogoutEnabled() {
        return true;
    }

    @Override
    public void logout(PaywallLogoutListener listener) {
        preferences.edit().clear().apply();
        payMeter = new PayMeter(context.getApplicationContext(), null, null, null);
        if (listener != null) {
            listener.onLogoutSuccess();
        }
    }

    /** Answers a meter request: what is not overridden counts as a failed login. */
    private abstract class Delegate implements PayMeterDelegate {
        private final PaywallListener listener;

        Delegate(PaywallListener listener) {
            this.listener = listener;
        }

        void allowed(String message) {
            saveSession();
            eventLogger.logDebugPaywall(tag("authorizeContent"), message);
            listener.onAuthorizeContentSuccess();
        }

        @Override
        public void payMeterContentAuthorized(PayMeterAgent agent, JSONObject dict) {
            listener.onLoginFailed(new IllegalStateException("unexpected answer"));
        }

        @Override
        public void payMeterRequiresLogin(PayMeterAgent agent, JSONObject dict) {
            listener.onLoginFailed(new IllegalStateException(PMErr.PMErrLoginFailed.toString()));
        }

        @Override
        public void payMeterFailed(PayMeterAgent agent, PMErr reason) {
            listener.onLoginFailed(new IllegalStateException(String.valueOf(reason)));
        }

        @Override
        public void payMeterWarning(PayMeterAgent agent, JSONObject dict) {
            listener.onLoginFailed(new IllegalStateException("unexpected answer"));
        }

        @Override
        public void payMeterLoginSuccess(PayMeterAgent agent, JSONObject dict) {
            listener.onLoginFailed(new IllegalStateException("unexpected answer"));
        }

        @Override
        public void payMeterOffLineAccessAuthorized(String contentId) {
            allowed("offline access authorized");
        }

        @Override
        public void payMeterLoginFailed(PayMeterAgent agent, PMErr reason) {
            listener.onLoginFailed(new IllegalStateException(String.valueOf(reason)));
        }
    }
}
