/*
 * Lets the app trigger ad requests and change ad SDK, attribution and support settings through
 * methods those classes do not make public. Each helper looks a method up by name and exact
 * parameter types, makes it accessible and invokes it with the caller's arguments. The ad request
 * helpers pass any reflection or invocation error on to the caller. The settings and listener
 * helpers catch every exception and only log it at debug level, so there a missing method fails
 * quietly.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdView;
import com.garrotor.advert.AppBackgroundListener;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.SplashAd;
import com.garrotor.advert.SplashAdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.droid.journalcourier.common.Logger;

import java.lang.reflect.Method;

public class InvokeHelper {

    /**
     * Calls internal ad SDK methods through reflection.
     */

    /**
     * Makes manual ad request for {@link AdView}.
     */
    public static void requestAd(AdView instance, AdRequest adRequest, boolean explicitRequest, boolean forceRequest) throws Exception {
        // getDeclaredMethod searches only the runtime class itself and not its superclasses, so
        // the instance's own class must declare requestAd(AdRequest, boolean, boolean).
        Method refreshMethod = instance.getClass().getDeclaredMethod("requestAd", new Class[] { AdRequest.class, boolean.class, boolean.class });
        refreshMethod.setAccessible(true);
        refreshMethod.invoke(instance, adRequest, explicitRequest, forceRequest);
    }

    /**
     * Makes manual ad request for {@link InterstitialAd}.
     */
    public static void requestAd(InterstitialAd instance, AdRequest adRequest, boolean explicitRequest, boolean forceRequest) throws Exception {
        Method refreshMethod = instance.getClass().getDeclaredMethod("requestAd", new Class[] { AdRequest.class, boolean.class, boolean.class });
        refreshMethod.setAccessible(true);
        // An exception thrown inside requestAd reaches the caller wrapped in
        // InvocationTargetException.
        refreshMethod.invoke(instance, adRequest, explicitRequest, forceRequest);
    }

    /**
     * Makes manual ad request for {@link SplashAdView}/{@link SplashAd}.
     */
    public static void requestSplashAd(Object splashAd, AdRequest adRequest, boolean explicitRequest, boolean forceRequest) throws Exception {
        // Any other object, including null, fails both instanceof checks and is rejected with
        // IllegalArgumentException.
        boolean view = splashAd instanceof SplashAdView;
        boolean wrapper = splashAd instanceof SplashAd;
        if (view || wrapper) {
            // For a SplashAdView the search starts at its superclass, and for a SplashAd at its
            // own class; getSplashAdMethod climbs further up from there when needed.
            Class<?> c = view ? splashAd.getClass().getSuperclass() : splashAd.getClass();
            Method refreshMethod = getSplashAdMethod(c, "requestAd");
            refreshMethod.setAccessible(true);
            refreshMethod.invoke(splashAd, adRequest, explicitRequest, forceRequest);
        } else {
            throw new IllegalArgumentException("No Splash Ad input!");
        }
    }

    /**
     * Climbs the class hierarchy until some class declares methodName with (AdRequest, boolean,
     * boolean). For example, for C extends B where B declares it, C is checked, then B, and B's
     * method is returned. Reaching Object without a match throws NoSuchMethodException.
     */
    private static Method getSplashAdMethod(Class<?> splashAdClazz, String methodName) throws NoSuchMethodException {
        try {
            return splashAdClazz.getDeclaredMethod(methodName, new Class[] { AdRequest.class, boolean.class, boolean.class });
        } catch (NoSuchMethodException e) {
            if (splashAdClazz == Object.class) {
               throw new NoSuchMethodException();
            }
            return getSplashAdMethod(splashAdClazz.getSuperclass(), methodName);
        }
    }

    /**
     * A new AdvAttributionSettings is created for each call. Any error, including a missing
     * method, is only logged, so callers cannot tell whether the setting was applied.
     */
    public static void setGeofenceEnabled(Context ctx, boolean state) {
        AdvAttributionSettings adv = null;
        try {
            adv = new AdvAttributionSettings();
            Method refreshMethod = adv.getClass().getDeclaredMethod("setGeofenceEnabled", new Class[] { Context.class, boolean.class });
            refreshMethod.setAccessible(true);
            refreshMethod.invoke(adv, ctx, state);
        } catch (Exception e) {
            Logger.logDebug("setGeofenceEnabled, error: " + e.getMessage());
        }
    }

    /**
     * Same reflective pattern and silent error handling as setGeofenceEnabled, for
     * setIBeaconEnabled.
     */
    public static void setIBeaconEnabled(Context ctx, boolean state) {
        AdvAttributionSettings adv = null;
        try {
            adv = new AdvAttributionSettings();
            Method refreshMethod = adv.getClass().getDeclaredMethod("setIBeaconEnabled", new Class[] { Context.class, boolean.class });
            refreshMethod.setAccessible(true);
            refreshMethod.invoke(adv, ctx, state);
        } catch (Exception e) {
            Logger.logDebug("setIBeaconEnabled, error: " + e.getMessage());
        }
    }

    /**
     * Same reflective pattern and silent error handling as setGeofenceEnabled, for
     * setDiagnosticMode.
     */
    public static void setDiagnosticMode(Context ctx, boolean state) {
        AdvAttributionSettings adv = null;
        try {
            adv = new AdvAttributionSettings();
            Method refreshMethod = adv.getClass().getDeclaredMethod("setDiagnosticMode", new Class[] { Context.class, boolean.class });
            refreshMethod.setAccessible(true);
            refreshMethod.invoke(adv, ctx, state);
        } catch (Exception e) {
            Logger.logDebug("setDiagnosticMode, error: " + e.getMessage());
        }
    }

    /**
     * Invokes SupportServiceUtils.notifySupportService on a new instance with the given context
     * and action string.
     */
    public static void notifySupportService(Context ctx, String action) {
        SupportServiceUtils su = null;
        try {
            su = new SupportServiceUtils();
            Method refreshMethod = su.getClass().getDeclaredMethod("notifySupportService", new Class[] { Context.class, String.class });
            refreshMethod.setAccessible(true);
            refreshMethod.invoke(su, ctx, action);
        } catch (Exception e) {
            Logger.logDebug("notifySupportService, error: " + e.getMessage());
        }
    }

    /**
     * Calls setPartnerKeywordInternal on the SDK singleton, always with true as its second
     * argument. Nothing is invoked when VerveAdSDK.instance() returns null.
     */
    public static void setPartnerKeyword(String keyword) {
        VerveAdSDK vas = null;
        try {
            vas = VerveAdSDK.instance();
            if (vas != null) {
                Method refreshMethod = vas.getClass().getDeclaredMethod("setPartnerKeywordInternal", new Class[] { String.class, boolean.class });
                refreshMethod.setAccessible(true);
                refreshMethod.invoke(vas, keyword, true);
            }
        } catch (Exception e) {
            Logger.logDebug("notifySupportService, error: " + e.getMessage());
        }
    }

    /**
     * Passes the endpoint string unchanged to the singleton's setDiagnosticConfigEndpoint; this is
     * skipped when there is no singleton.
     */
    public static void setDiagnosticsConfigEndpoint(String endpoint) {
        VerveAdSDK vas = null;
        try {
            vas = VerveAdSDK.instance();
            if (vas != null) {
                Method refreshMethod = vas.getClass().getDeclaredMethod("setDiagnosticConfigEndpoint", new Class[] { String.class });
                refreshMethod.setAccessible(true);
                refreshMethod.invoke(vas, endpoint);
            }
        } catch (Exception e) {
            Logger.logDebug("setDiagnosticsConfigEndpoint, error: " + e.getMessage());
        }
    }

    /**
     * Registers the listener with the SDK singleton and passes the timeout unchanged.
     */
    public static void addBackgroundStateListener(AppBackgroundListener listener, int timeout) {
        VerveAdSDK vas = null;
        try {
            vas = VerveAdSDK.instance();
            if (vas != null) {
                Method refreshMethod = vas.getClass().getDeclaredMethod("addBackgroundStateListener", new Class[] { AppBackgroundListener.class, int.class });
                refreshMethod.setAccessible(true);
                refreshMethod.invoke(vas, listener, timeout);
            }
        } catch (Exception e) {
            Logger.logDebug("addBackgroundStateListener, error: " + e.getMessage());
        }
    }

    /**
     * Uses a timeout of 0.
     */
    public static void addBackgroundStateListener(AppBackgroundListener listener) {
        addBackgroundStateListener(listener, 0);
    }

    /**
     * Hands the listener to the singleton's removeBackgroundStateListener; nothing is done when
     * VerveAdSDK.instance() returns null.
     */
    public static void removeBackgroundStateListener(AppBackgroundListener listener) {
        VerveAdSDK vas = null;
        try {
            vas = VerveAdSDK.instance();
            if (vas != null) {
                Method refreshMethod = vas.getClass().getDeclaredMethod("removeBackgroundStateListener", new Class[] { AppBackgroundListener.class });
                refreshMethod.setAccessible(true);
                refreshMethod.invoke(vas, listener);
            }
        } catch (Exception e) {
            Logger.logDebug("removeBackgroundStateListener, error: " + e.getMessage());
        }
    }
}
