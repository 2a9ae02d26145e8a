package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garrotor.advert.adattribution.AdvAttributionSettings;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The SDK members the app's v2.InvokeHelper reaches by reflection, called as it calls them. */
@RunWith(RobolectricTestRunner.class)
public class InvokeHelperReflectionTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VerveAdSDK.initialize(app);
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    @Test
    public void adAttributionSettersChangeTheSettings() throws Exception {
        Class<?>[] types = {Context.class, boolean.class};
        AdvAttributionSettings settings = new AdvAttributionSettings();
        invoke(settings, "setGeofenceEnabled", types, app, false);
        invoke(settings, "setIBeaconEnabled", types, app, false);
        invoke(settings, "setDiagnosticMode", types, app, true);
        assertFalse(AdvAttributionSettings.isGeofenceEnabled(app));
        assertTrue(AdvAttributionSettings.isGeofenceCleanupRequired(app));
        assertFalse(AdvAttributionSettings.isIBeaconEnabled(app));
        assertTrue(AdvAttributionSettings.isDiagnosticModeEnabled(app));
        assertEquals(60 * 1000, AdvAttributionSettings.getPeriodForDispatchEventsTask(app));
    }

    @Test
    public void notifySupportServiceSendsTheActionToTheRunningService() throws Exception {
        Class<?>[] types = {Context.class, String.class};
        invoke(new SupportServiceUtils(), "notifySupportService", types, app, "reinit_adv_attribution");
        assertNull(startedWith("reinit_adv_attribution"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the service's background start (its LAT check) is held: this needs only the service running, and the
        // task's result must not come in the next test's setup
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ServiceController<VerveSupportService> service = Robolectric.buildService(VerveSupportService.class,
                new Intent(app, VerveSupportService.class).setAction(VerveSupportService.ACTION_START_SUPPORT_SERVICE));
        service.create().startCommand(0, 1);
        invoke(new SupportServiceUtils(), "notifySupportService", types, app, "reinit_adv_attribution");
        Intent sent = startedWith("reinit_adv_attribution");
        assertNotNull(sent);
        assertEquals(VerveSupportService.class.getName(), sent.getComponent().getClassName());
        service.destroy();
    }

    private Intent startedWith(String action) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void backgroundStateListenerHearsTheAppComeAndGo() throws Exception {
        final List<Activity> heard = new ArrayList<Activity>();
        AppBackgroundListener listener = heard::add;
        invoke(VerveAdSDK.instance(), "addBackgroundStateListener", new Class<?>[] {AppBackgroundListener.class, int.class}, listener, 0);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), heard.get(0));

        invoke(VerveAdSDK.instance(), "setPermissionRequestInProgress", new Class<?>[] {boolean.class}, true);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        invoke(VerveAdSDK.instance(), "setPermissionRequestInProgress", new Class<?>[] {boolean.class}, false);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
        assertNull(heard.get(1));

        invoke(VerveAdSDK.instance(), "removeBackgroundStateListener", new Class<?>[] {AppBackgroundListener.class}, listener);
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, heard.size());
    }

    @Test
    public void configurationAccessorsAndKeywordSettersAreThere() throws Exception {
        Method getter = VerveAdSDK.class.getDeclaredMethod("gopzzs", Context.class);
        getter.setAccessible(true);
        Configuration configuration = (Configuration) getter.invoke(null, app);
        assertFalse(configuration.getViewabilityConfig().isIas());
        Method setter = VerveAdSDK.class.getDeclaredMethod("sjoisd", Configuration.class);
        setter.setAccessible(true);
        setter.invoke(null, configuration);
        assertSame(configuration, getter.invoke(null, app));
        invoke(VerveAdSDK.instance(), "setPartnerKeywordInternal", new Class<?>[] {String.class, boolean.class}, "journalcourier", true);
        invoke(VerveAdSDK.instance(), "setDiagnosticConfigEndpoint", new Class<?>[] {String.class}, "http://localhost:18940/advert/config");
        assertNotNull(AdView.class.getDeclaredMethod("requestAd", AdRequest.class, boolean.class, boolean.class));
        assertNotNull(InterstitialAd.class.getDeclaredMethod("requestAd", AdRequest.class, boolean.class, boolean.class));
        assertSame(AdView.class, SplashAdView.class.getSuperclass());
        assertNotNull(SplashAd.class.getDeclaredMethod("requestAd", AdRequest.class, boolean.class, boolean.class));
    }
}
