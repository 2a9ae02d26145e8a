/*
 * Decides whether an article may be shown. It spends a per-period free quota first, then requires
 * stored credentials, and shows a login dialog when access is refused. Free counts, viewed
 * articles, credentials, the screen name and timestamps are kept through SettingsManager, while
 * Api does the network login. The AccessCallback from the latest authorizeContent call is kept in
 * a field, so showDialog and login report to whichever caller asked last.
 */
package si.garratia.paywall.townnews;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

public class Paywall {
    private static final String PAYWALL_DIALOG = "PaywallDialog";
    /**
     * 86,400,000 ms, one day, which still fits in an int.
     */
    private static final int LOGIN_CHECK_TIMEOUT = 24 * 60 * 60 * 1000;
    
    private FragmentActivity activity;
    private Api api;
    private AccessCallback accessCallback;
    private SettingsManager settingsManager;

    public Paywall(FragmentActivity activity, String baseUrl, String key, String secret, String generalFreeDays, String premiumFreeDays) {
        this.activity = activity;
        this.settingsManager = new SettingsManager(generalFreeDays, premiumFreeDays, activity);
        api = new Api(baseUrl, key, secret);
    }

    public void authorizeContent(String articleId, boolean isPremium, AccessCallback accessCallback) {
        // Articles already recorded as viewed pass without spending any quota.
        if (isArticleAlreadyViewed(articleId)) {
            if (accessCallback != null) {
                accessCallback.onAccessAllowed();
            }
            return;
        }

        // isFreeView has already spent one unit of the free count, so only recording the article
        // remains.
        if (isFreeView(isPremium, activity)) {
            settingsManager.addFreeViewedArticle(articleId, activity);

            if (accessCallback != null) {
                accessCallback.onAccessAllowed();
            }
            return;
        }

        // Stored before any callback fires, so the async login result and the dialog report to
        // this caller.
        this.accessCallback = accessCallback;

        String username = settingsManager.getUsername(activity);
        String password = settingsManager.getPassword(activity);

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            if (accessCallback != null) {
                accessCallback.onAccessDenied();
            }

            showDialog();
        } else if (shouldCheckLogin()) {
            settingsManager.storeLoginCheckTime(activity);
            api.authenticate(username, password, new ResponseCallback() {
                @Override
                public void onError(Error error) {
                    // Errors other than UNKNOWN, such as the EXTERNAL ones parsed from an error
                    // body, deny access. UNKNOWN errors, from network failures, bad JSON or
                    // unexpected statuses, let the reader through.
                    if (error.getType() != Error.ErrorType.UNKNOWN) {
                        if (Paywall.this.accessCallback != null) {
                            Paywall.this.accessCallback.onAccessDenied();
                        }
                        showDialog();
                    } else {
                        if (Paywall.this.accessCallback != null) {
                            Paywall.this.accessCallback.onAccessAllowed();
                        }
                    }
                }

                @Override
                public void onSuccess(Object response) {
                    if (Paywall.this.accessCallback != null) {
                        Paywall.this.accessCallback.onAccessAllowed();
                    }
                }
            });
        } else {
            // A login checked within the last day is accepted without a network call.
            if (this.accessCallback != null) {
                this.accessCallback.onAccessAllowed();
            }
        }
    }

    private boolean shouldCheckLogin() {
        long time = System.currentTimeMillis();
        long lastLoginCheck = settingsManager.getLastLoginCheck(activity);
        // True only when more than a full day has passed since the stored check.
        return time - LOGIN_CHECK_TIMEOUT > lastLoginCheck;
    }

    public void showDialog() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Reuses a dialog already present under the tag and only rebinds it to the current
        // callback, so repeated denials do not stack dialogs.
        PaywallDialog dialog = (PaywallDialog) activity.getSupportFragmentManager().findFragmentByTag(PAYWALL_DIALOG);

        if (dialog == null) {
            ft.addToBackStack(null);
            dialog = new PaywallDialog();
            dialog.initialize(this, accessCallback);
            dialog.show(ft, PAYWALL_DIALOG);
        } else {
            dialog.initialize(this, accessCallback);
        }
    }

    public void login(String username, String password, PaywallDialogCallback callback) {
        api.authenticate(username, password, new ResponseCallback() {
            @Override
            public void onError(Error error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }

            @Override
            public void onSuccess(Object response) {
                // Api passes the chosen screen name as a String for authentication replies, and
                // this cast relies on that.
                String screenName = (String) response;

                if (!TextUtils.isEmpty(screenName)) {
                    settingsManager.storeScreenName(screenName, activity);
                }

                // Credentials are saved only after a successful login, for later checks in
                // authorizeContent.
                settingsManager.storeCredentials(username, password, activity);
                if (callback != null) {
                    callback.onSuccess();
                }

                if (accessCallback != null) {
                    // Goes to the callback stored by the latest authorizeContent call, if there is
                    // one.
                    accessCallback.onLoginSuccess();
                }
            }
        });
    }
    
    public void logout() {
        settingsManager.clearSettings(activity);
    }

    public void dismissAllDialogs() {
    }
    
    public String getUserId() {
        return settingsManager.getScreenName(activity);
    }

    public boolean isArticleAlreadyViewed(String articleId) {
        return settingsManager.isArticleAlreadyViewed(articleId);
    }

    private boolean isFreeView(boolean isPremium, Context context) {
        boolean alloved = false;
        alloved = handleFreeView(isPremium, context);
        
        return alloved;
    }


    private boolean handleFreeView(boolean isPremium, Context context) {
        // Resets the period first, so an expired window starts fresh before the count is read.
        // Example: a count of 3 allows the view and stores 2, while a count of 0 refuses it.
        handleResetCounter(isPremium, context);

        int cnt = 0;

        if (isPremium) {
            cnt = settingsManager.getPremiumFreeCount(context);
        } else {
            cnt = settingsManager.getGeneralFreeCount(context);
        }

        if (cnt > 0) {
            cnt--;
            settingsManager.storeFreeCount(context, cnt, isPremium);
            return true;
        }

        return false;
    }

    private void handleResetCounter(boolean isPremium, Context context) {
        String freeDays;
        
        if (isPremium) {
            freeDays = settingsManager.getPremiumFreeDateVal();
        } else {
            freeDays = settingsManager.getGeneralFreeDateVal();
        }

        // Compares the time elapsed since the stored start with the period length; once it is
        // exceeded, the settings manager resets both the time and the count.
        long initTime = settingsManager.getInitTime(context, isPremium);
        long allowTime = getCalculationTime(freeDays);
        long time = System.currentTimeMillis();

        if (time - initTime > allowTime) {
            settingsManager.reinitTimeAndFreeCount(context, isPremium);
        }
    }

    // Unknown values fall back to one day.
    private long getCalculationTime(String freeDate) {
        long date = 24 * 60 * 60 * 1000;

        if ("day".equals(freeDate)) {
            date = 24 * 60 * 60 * 1000;
        } else if ("week".equals(freeDate)) {
            date = 7 * 24 * 60 * 60 * 1000;
        } else if ("month".equals(freeDate)) {
            // The 30L forces long arithmetic, since 2,592,000,000 ms exceeds the int limit; a day
            // and a week still fit in an int.
            date = 30L * 24 * 60 * 60 * 1000;
        }

        return date;
    }


    public interface AccessCallback {
        void onAccessAllowed();
        void onAccessDenied();
        void onLoginSuccess();
        void onLoginFailed();
    }
    
    public interface PaywallDialogCallback {
        void onSuccess();
        void onError(String error);
    }
}
