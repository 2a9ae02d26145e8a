/*
 * Decides when to prompt the user to rate the app and records how the user answered. Each session
 * counted by incrementSessionCounter moves the prompt closer to showing. shouldShowRateDialog
 * combines the session count, the install date, the remind-later date and two shown flags held by
 * SettingsManager with the static isRateAppShowing flag. showRateDialogFragment sets that static
 * flag, and the dialog's listener clears it when the dialog closes. The dialog calls back into
 * setRateAppShown or setLater to record the answer.
 */
package com.garrotor.droid.journalcourier.v2.rateapp;

import android.support.v4.app.FragmentActivity;

import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

/**
 * Rate app feature!
 */
public class RateApp {

    private static final String TAG = "RateApp";

    /**
     * One settings instance is shared by every dialog this class shows, so a change made to it
     * affects each later dialog.
     */
    private static final RateAppDialogSettings options = new RateAppDialogSettings();

    /**
     * True from just before the dialog is shown until the listener's onClose runs, which stops
     * shouldShowRateDialog from stacking a second dialog.
     */
    static private boolean isRateAppShowing = false;

    static public interface RateAppListener {
        public void onNoClicked();
        public void onClose();
    }

    /**
     * Equals 24 × 60 × 60 × 1000 milliseconds, used to turn the configured day count into a time
     * offset.
     */
    static final private long DAY_MILLISECONDS = 86400000;


    public static void incrementSessionCounter() {
        SettingsManager settings = SettingsManager.getInstance();
        // An install date of zero counts as not yet recorded, so the date is stored on the first
        // call only and never moved after that.
        if (isFirstLaunch()) settings.setRateAppInstallDate(System.currentTimeMillis());
        // Once the prompt has been answered for good, the session count is frozen. Until then,
        // each counted session also clears the shown-this-session flag so the new session may
        // prompt again.
        if (!settings.wasRateAppShown()) {
            settings.incrementRateAppSessions();
            settings.setRateAppShownThisSession(false);
        } else {
            VerveApplication.getInstance().getEventLogger().logDebugOther("RateApp-incrementSessionCounter", "RateApp - Rate app was already shown - not incrementing session counter!");
        }
    }



    public static boolean isRateAppShowing() {
        return isRateAppShowing;
    }

    public static void onAppHierarchyUpdate() {
        // The per-session flag is cleared only while a dialog is up. The static showing flag still
        // blocks a second dialog.
        if (isRateAppShowing) {
            SettingsManager.getInstance().setRateAppShownThisSession(false);
        }
    }

    public static void showRateDialogFragment(final FragmentActivity activity) {
        if (!activity.isFinishing()) {
            RateAppDialogFragment rateDialogFragment = new RateAppDialogFragment();
            // "No" opens a support email from the same activity. Close clears the static flag so
            // the prompt can be evaluated again.
            rateDialogFragment.setRateAppListener(new RateAppListener() {
				@Override
				public void onNoClicked() {
					VerveUtils.supportEmailIntent(activity);
				}

				@Override
				public void onClose() {
					isRateAppShowing = false;
				}
			});
            rateDialogFragment.setDialogSettings(options);
            // The flag is set before show() so that a shouldShowRateDialog check made in the
            // meantime already returns false.
            isRateAppShowing = true;
            rateDialogFragment.show(activity.getSupportFragmentManager(), "RateApp");
            SettingsManager.getInstance().setRateAppShownThisSession(true);
        }
    }

    public static void setRateAppShown(boolean rateAppShown) {
        SettingsManager.getInstance().setRateAppShown(rateAppShown);
    }

    /**
     * "Later" blocks the prompt for the rest of the session and restarts the session count from
     * the reset value. It also pushes the remind date out by the configured days; with 7 days that
     * is now + 604,800,000 ms.
     */
    public static void setLater() {
        SettingsManager settings = SettingsManager.getInstance();
        settings.setRateAppShownThisSession(true);
        settings.resetRateAppShownSessions();
        settings.setRateAppRemindLaterDate(System.currentTimeMillis() + VerveUtils.getRateAppDays() * DAY_MILLISECONDS);
    }

    public static boolean shouldShowRateDialog() {
        // The && short-circuits, so the logging checks run only up to the first condition that
        // fails. If the prompt was already answered, none of them log.
        return !SettingsManager.getInstance().wasRateAppShown() && !SettingsManager.getInstance().wasRateAppShownThisSession() && isOverLaunchTimes() && isOverInstallDate() && isOverRemindDate() && !isRateAppShowing;
    }

    private static boolean isOverLaunchTimes() {
        // Uses >=, so with a threshold of 5 the fifth counted session qualifies.
        boolean overLaunchTimes = SettingsManager.getInstance().getRateAppSessions() >= VerveUtils.getRateAppSessions();
        VerveApplication.getInstance().getEventLogger().logDebugOther("RateApp-isOverLaunchTimes", "RateApp - Launch times condition met: " + overLaunchTimes);
        return overLaunchTimes;
    }

    private static boolean isOverInstallDate() {
        // Must be strictly after install date + days; with 3 days the threshold is the install
        // time + 259,200,000 ms.
        boolean overDays = System.currentTimeMillis() > SettingsManager.getInstance().getRateAppInstallDate() + VerveUtils.getRateAppDays() * DAY_MILLISECONDS;
        VerveApplication.getInstance().getEventLogger().logDebugOther("RateApp-isOverInstallDate", "RateApp - Days passed condition met: " + overDays);
        return overDays;
    }

    private static boolean isOverRemindDate() {
        // Strictly after the stored remind date, which only setLater moves forward.
        boolean overDays = System.currentTimeMillis() > SettingsManager.getInstance().getRateAppRemindLaterDate();
        VerveApplication.getInstance().getEventLogger().logDebugOther("RateApp-isOverRemindDate", "RateApp - Days passed condition met: " + overDays);
        return overDays;
    }

    private static boolean isFirstLaunch() {
        boolean firstLaunch = SettingsManager.getInstance().getRateAppInstallDate() == 0l;
        VerveApplication.getInstance().getEventLogger().logDebugOther("RateApp-isFirstLaunch", "Rate App - is first launch: " + firstLaunch);
        return firstLaunch;
    }


}
