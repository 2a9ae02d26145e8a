package com.garrotor.advert.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the remote configuration strings are read, and what falls back to the defaults. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

    @Test
    public void valuesTakeUnitsAndFallBackToTheDefaults() {
        String config = "waypoint_interval=12hours, geofence=0, ibeacon=yes, scan=20s, rate=1.5min, level=3, bad=soon";
        assertEquals(12 * 60 * 60 * 1000L, ConfigParser.getLong(config, "waypoint_interval", 1));
        assertEquals(20000L, ConfigParser.getLong(config, "scan", 1));
        assertEquals(90000L, ConfigParser.getLong(config, "rate", 1));
        assertEquals(3L, ConfigParser.getLong(config, "level", 1));
        assertEquals(7L, ConfigParser.getLong(config, "bad", 7));
        assertEquals(7L, ConfigParser.getLong(config, "missing", 7));
        assertFalse(ConfigParser.getBoolean(config, "geofence", true));
        assertTrue(ConfigParser.getBoolean(config, "IBEACON", false));
        assertTrue(ConfigParser.getBoolean(null, "geofence", true));
        assertNull(ConfigParser.getString("", "geofence", true, true));

        BatteryConfig battery = new BatteryConfig("low_threshold=150%");
        assertEquals(1f, battery.getLowThresholdPercentage(), 0f);
        assertEquals(Configuration.PAYLOAD_BATTERY_INTERVAL_MS, battery.getIntervalMs());
        assertEquals("N/A", new ElnotecConfig("enabled=1").getApiKey());
    }

    @Test
    public void collectListsIncludeAndExcludeByItemOrCategory() {
        CollectLocationConfig all = new CollectLocationConfig(Arrays.<String>asList(), Arrays.<String>asList());
        assertTrue(all.isAltitude());
        CollectLocationConfig some = new CollectLocationConfig(Arrays.asList("location"), Arrays.asList("location_altitude"));
        assertTrue(some.isLatitude());
        assertFalse(some.isAltitude());
        CollectBatteryConfig none = new CollectBatteryConfig(Arrays.asList("location"), Arrays.<String>asList());
        assertFalse(none.isLevel());
        CollectBatteryConfig level = new CollectBatteryConfig(Arrays.asList("battery_level"), Arrays.<String>asList());
        assertTrue(level.isLevel());
        assertFalse(level.isState());
    }

    @Test
    public void storedConfigurationIsReadBackAndDefaultsStandWithoutOne() {
        Configuration defaults = ConfigurationRequest.loadStoredConfiguration(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(-1, defaults.getLocationConfig().getAccuracyLimit());
        assertTrue(defaults.getAdvAttributionConfig().isGeofenceRegionEnabled());
        assertFalse(defaults.getElnotecConfig().isEnabled());
        assertFalse(ConfigurationRequest.haveStoredConfiguration(org.robolectric.RuntimeEnvironment.getApplication()));
    }
}
