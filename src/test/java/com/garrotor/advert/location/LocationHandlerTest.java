package com.garrotor.advert.location;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import com.garrotor.advert.internal.WakeLockManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

    @Test
    public void finishedRequestReleasesTheWakeLockItStartedWith() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        LocationHandler.Settings settings = new LocationHandler.Settings();
        settings.durationMs = 1000;
        settings.backgroundIntervalMs = 60000;
        LocationHandler handler = new AlternativeLocationHandler(settings, true, null, app);
        int first = WakeLockManager.instance().createLock(app, "start_location_request");
        int second = WakeLockManager.instance().createLock(app, "start_location_request");

        handler.startLocationRequest(first);
        // an alarm while the request is under way
        handler.startLocationRequest(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse("the first lock is still held", WakeLockManager.instance().forceReleaseLock(first));
    }
}
