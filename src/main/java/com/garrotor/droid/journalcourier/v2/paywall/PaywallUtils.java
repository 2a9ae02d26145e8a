/*
 * Picks and configures the app's paywall from the "paywall" user preference. Its first
 * comma-separated item is a paywall id, and the later items are key=value options such as
 * premium=1 or free=5. checkParams matches that id against a Paywalls entry and requires each of
 * the entry's own preference keys to be non-blank; as a side effect it reparses the options into
 * static fields. createPaywallHandler and isPaywallConfigured walk the entries with it, and the
 * matched handler gets the parsed options. A dev config flag bypasses all of this in favour of
 * DefaultPaywallHandler.
 */
package com.garrotor.droid.journalcourier.v2.paywall;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.v2.VerveAppConfig;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.paywall.dispatch.DispatchPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.dispatchsyncronex.DispatchSolroraPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.gristmill.GristmillPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.lee.StLouisPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.evteno.EvteNoPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.solrora.SolroraPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.quadevia.QuadeviaPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.townnews.TownNewsPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.wehco.WehcoPaywallHandler;

import java.util.Locale;

public class PaywallUtils {
    public static final int CODE_SHOW_PAYWALL_LOGIN = 1500;

    /**
     * Preference key that holds the paywall id and its chained options.
     */
    public static final String PAYWALL_KEY = "paywall";

    /**
     * Config flag; when true, no paywall is created, counted as configured or initialized.
     */
    private static final String DEV_DISABLE_PAYWALL = "dev_disable_paywall";

    private static final String PARAM_PREMIUM = "premium";

    private static final String PARAM_VIDEO = "video";

    private static final String PARAM_PHOTO = "photo";

    private static final String PARAM_FREE = "free";

    private static final String PARAM_RESET = "reset";

    /**
     * Only the exact string "1" turns a premium, video or photo option on; premium=true leaves it
     * off.
     */
    private static final String TRUE_STR = "1";

    /**
     * Options parsed by handleAdditionalParams. They are shared by every caller and overwritten on
     * each checkParams call.
     */
    private static boolean handleIsPremium;

    private static boolean showOnPhotoGallery;

    private static boolean showOnVideoGallery;

    /**
     * Stays -1 when the preference has no free option; a non-numeric value gives 0.
     */
    private static int freeViewsCount = -1;

    private static String reset;

    public PaywallUtils() {

    }

    /**
     * Each paywall id paired with the preference keys that must all hold non-blank values before
     * the paywall counts as configured.
     */
    public static enum Paywalls {
        SOLRORA("solrora", new String[]{"solrora_authorize_url", "solrora_sign_in_url", "solrora_password_url"}),
        QUADEVIA("quadevia", new String[]{"quadevia_app_id"}),
        TECHNAVIA("technavia", new String[]{"quadevia_app_id"}),
        GRISTMILL("gristmill", new String[]{"gristmill_paywall_app_id", "gristmill_paywall_host"}),
        EVTENO("evteno", new String[]{"evteno_zoneuuid"}),
        STL("stl", new String[]{"stl_paywall_solrora_url", "stl_paywall_solrora_company", "stl_paywall_solrora_property", "stl_paywall_blox_url", "stl_paywall_blox_key", "stl_paywall_blox_secret"}),
        WEHCO("wehco", new String[]{"wehco_authentication_url", "wehco_registration_url", "wehco_pub_group", "wehco_free_page_views"}),
        DISPATCH("dispatch", new String[]{"dispatch_pw_base_url", "dispatch_pw_register_url", "dispatch_pw_forgot_password_url",
                "dispatch_pw_contact_support_url", "dispatch_pw_privacy_policy_url", "dispatch_pw_subscribe_url", "dispatch_pw_product_name"}),
        TOWNNEWS("town-news", new String[]{"api", "key", "secret"}),
        DISPATCH_SOLRORA("dispatch-solrora", new String[]{"authorization_url", "login_url", "forgot_my_password_url"});

        private String paywallId;

        private String[] params;

        private Paywalls(String paywallId, String[] params) {
            this.paywallId = paywallId;
            this.params = params;
        }

        public String getPaywallId() {
            return paywallId;
        }

        public String[] getParams() {
            return params;
        }
    }

    /**
     * Initializes the Quadevia paywall when the preference names quadevia or technavia and its app
     * id is set. Later calls see isPaywallInitialized and do nothing.
     */
    public static void initPaywall() {
        boolean skipPaywalls = VerveAppConfig.getBoolean(DEV_DISABLE_PAYWALL, false);
        if (!skipPaywalls) {
            UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
            if (checkParams(userPreferences, PaywallUtils.Paywalls.QUADEVIA) ||
                checkParams(userPreferences, PaywallUtils.Paywalls.TECHNAVIA)) {
                if (!QuadeviaPaywallHandler.isPaywallInitialized()) {
                    QuadeviaPaywallHandler.initPaywall();
                }
            }
        }
    }

    /**
     * Copies the static options onto a new handler. It relies on a checkParams call having just
     * parsed them from the current preference, which createPaywallHandler ensures by matching
     * first.
     */
    private static PaywallHandler getPaywallHandlerWithAdditionalParameters(PaywallHandler paywallHandler) {
        paywallHandler.setHandleIsPremium(handleIsPremium);
        paywallHandler.setShowOnPhotoGallery(showOnPhotoGallery);
        paywallHandler.setShowOnVideoGallery(showOnVideoGallery);
        paywallHandler.setFreeViewsCount(freeViewsCount);
        paywallHandler.setReset(reset);
        return paywallHandler;
    }

    /**
     * Returns a handler for the paywall the preference names. The ids are distinct and compared
     * exactly, so at most one branch matches. Quadevia and technavia both yield
     * QuadeviaPaywallHandler. A missing key or an unknown id falls back to DefaultPaywallHandler,
     * whose options stay at their field defaults.
     */
    public static PaywallHandler createPaywallHandler() {
        UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        boolean skipPaywalls = VerveAppConfig.getBoolean(DEV_DISABLE_PAYWALL, false);
        if (skipPaywalls) {
            return  new DefaultPaywallHandler();
        }
        if (checkParams(userPreferences, PaywallUtils.Paywalls.SOLRORA)) {
            return  getPaywallHandlerWithAdditionalParameters(new SolroraPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.QUADEVIA) ||
                checkParams(userPreferences, PaywallUtils.Paywalls.TECHNAVIA)) {
            return  getPaywallHandlerWithAdditionalParameters(new QuadeviaPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.GRISTMILL)) {
            return  getPaywallHandlerWithAdditionalParameters(new GristmillPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.EVTENO)) {
            return  getPaywallHandlerWithAdditionalParameters(new EvteNoPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.STL)) {
            return  getPaywallHandlerWithAdditionalParameters(new StLouisPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.WEHCO)) {
            return  getPaywallHandlerWithAdditionalParameters(new WehcoPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.DISPATCH)) {
            return  getPaywallHandlerWithAdditionalParameters(new DispatchPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.TOWNNEWS)) {
            return  getPaywallHandlerWithAdditionalParameters(new TownNewsPaywallHandler());
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.DISPATCH_SOLRORA)) {
            return getPaywallHandlerWithAdditionalParameters(new DispatchSolroraPaywallHandler());
        } else {
            return  new DefaultPaywallHandler();
        }
    }

    /**
     * Returns whether the preference names this paywall and all its keys are set. Example: "Wehco,
     * free=3" lowercases to "wehco, free=3" and splits into ["wehco", "free=3"]; freeViewsCount
     * becomes 3, and WEHCO matches only if all four wehco_ preferences are non-blank.
     */
    private static boolean checkParams(UserPreferences userPreferences, PaywallUtils.Paywalls paywall) {
        boolean required = true;
        // Lowercasing covers option values too, so a reset value reaches the handlers in lower
        // case.
        String value = userPreferences.getValue(PAYWALL_KEY, "").toLowerCase(Locale.getDefault());
        String[] chainedParams = value.split("\\s*,\\s*");
        if (chainedParams.length > 0) {
            value = chainedParams[0];
            // Runs for every paywall checked, even one whose id does not match, so the statics
            // always mirror the current preference.
            handleAdditionalParams(chainedParams);
        }
        if (value.equals(paywall.getPaywallId())) {
            for (String p : paywall.getParams()) {
                if (!checkParam(userPreferences, p)) {
                    required = false;
                    break;
                }
            }
            // Town-news and dispatch-solrora may instead carry their keys inside the chained
            // preference itself. Those are checked against the list each handler's getParameters
            // returns, using the already lowercased items.
            if (!required) {
                if (PaywallUtils.Paywalls.TOWNNEWS.getPaywallId().equals(paywall.getPaywallId())) {
                    String validateKeys[] = TownNewsPaywallHandler.getParameters();
                    required = PaywallHandler.checkPaywallConfigParams(chainedParams, validateKeys);
                } else if (PaywallUtils.Paywalls.DISPATCH_SOLRORA.getPaywallId().equals(paywall.getPaywallId())) {
                    String validateKeys[] = DispatchSolroraPaywallHandler.getParameters();
                    required = PaywallHandler.checkPaywallConfigParams(chainedParams, validateKeys);
                }
            }
        } else {
            required = false;
        }
        return required;
    }

    /**
     * Parses key=value items. The id item is ignored, as is any item that does not split into
     * exactly two parts, such as "free=" or "a=b=c". Keys compare exactly, which works because
     * checkParams lowercases the preference first.
     */
    private static void handleAdditionalParams(String[] paywallParams) {
        // the options the preference leaves out have their defaults, not those of a preference read before
        handleIsPremium = showOnPhotoGallery = showOnVideoGallery = false;
        freeViewsCount = -1;
        reset = null;
        for (String p : paywallParams) {
            String[] params = p.split("\\s*=\\s*");
            if (params.length == 2) {
                String key = params[0];
                String value = params[1];

                if (PARAM_PREMIUM.equals(key)) {
                    handleIsPremium = TRUE_STR.equals(value);
                } else if (PARAM_VIDEO.equals(key)) {
                    showOnVideoGallery = TRUE_STR.equals(value);
                } else if (PARAM_PHOTO.equals(key)) {
                    showOnPhotoGallery = TRUE_STR.equals(value);
                } else if (PARAM_FREE.equals(key)) {
                    int value_int = 0;
                    try {
                        // A bad count such as free=abc is logged and stored as 0, not left at -1.
                        value_int = Integer.parseInt(value);
                    } catch (NumberFormatException nfe) {
                        VerveApplication.getInstance().getEventLogger().logWarningPaywall("PaywallUtils-handleAdditionalParams", "free count value: " + params[1]);
                    }
                    freeViewsCount = value_int;
                } else if (PARAM_RESET.equals(params[0])) {
                    reset = value;
                }
            }
        }
    }

    /**
     * True only for a value with a non-whitespace character; a missing key reads as "" and fails.
     */
    private static boolean checkParam(UserPreferences userPreferences, String param) {
        String value = userPreferences.getValue(param, "");
        return value.trim().length() > 0;
    }

    /**
     * Returns the trimmed preference value, or "" for an empty key or an unset preference.
     */
    public static String getPaywallParam(String key) {
        String value = "";
        if (!TextUtils.isEmpty(key)) {
            UserPreferences userPreferences =  VerveApplication.getInstance().getCAPI().getUserPreferences();
            value = userPreferences.getValue(key, "").trim();
        }
        return value;
    }

    /**
     * These getters reflect the options from the latest checkParams call, whichever paywall it
     * checked.
     */
    public static boolean getHandleIsPremium() {
        return handleIsPremium;
    }

    public static boolean getShowOnPhotoGallery() {
        return showOnPhotoGallery;
    }

    public static boolean getShowOnVideoGallery() {
        return showOnVideoGallery;
    }

    public static int getFreeViewsCount() {
        return freeViewsCount;
    }

    public static String getReset() {
        return reset;
    }

    /**
     * Runs the same checks as createPaywallHandler without building a handler, so it is true
     * exactly when a non-default handler would be returned. Like that method, it reparses the
     * options into the statics.
     */
    public static boolean isPaywallConfigured() {
        boolean isConfigured = false;
        UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        boolean skipPaywalls = VerveAppConfig.getBoolean(DEV_DISABLE_PAYWALL, false);
        if (skipPaywalls) {
            isConfigured = false;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.SOLRORA)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.QUADEVIA) ||
                checkParams(userPreferences, PaywallUtils.Paywalls.TECHNAVIA)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.GRISTMILL)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.EVTENO)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.STL)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.WEHCO)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.DISPATCH)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.TOWNNEWS)) {
            isConfigured = true;
        } else if (checkParams(userPreferences, PaywallUtils.Paywalls.DISPATCH_SOLRORA)) {
            isConfigured = true;
        }
        return isConfigured;
    }

    /**
     * Returns the trimmed value of the first item whose lowercased key equals searchKey, or null
     * when none does. searchKey must be lower case to match. For ["stl", "Api = X "] and "api" the
     * result is "X".
     */
    public static String getPaywallChainedParameterValue(String[] chainedParams, String searchKey) {
        String value = null;
        String[] key_value;
        for (String item : chainedParams) {
            key_value = item.split("\\s*=\\s*");
            if (key_value.length == 2) {
                String key = null;
                if (key_value[0] != null) {
                    key = key_value[0].toLowerCase(Locale.getDefault());
                }
                if (searchKey.equals(key)) {
                    value = key_value[1];
                    if (value != null) {
                        value = value.trim();
                    }
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Reads the raw preference without lowercasing it, so values keep their case. The id item has
     * no '=' and is skipped.
     */
    public static String getPaywallChainedParameterValue(Context context, String parameter) {
        UserPreferences userPreferences = VerveApplication.getInstance().getCAPI().getUserPreferences();
        String value = userPreferences.getValue(PaywallUtils.PAYWALL_KEY, "");
        String[] chainedParams = value.split("\\s*,\\s*");

        return getPaywallChainedParameterValue(chainedParams, parameter);
    }
}
