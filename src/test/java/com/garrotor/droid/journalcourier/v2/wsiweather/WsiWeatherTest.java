package com.garrotor.droid.journalcourier.v2.wsiweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.map.WSIMapView;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AndroidHost;
import testsupport.AppUser;

/** The WSI weather screens from the app's start: the radar and traffic maps, the forecast. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.WebEngine.class)
public class WsiWeatherTest {

    private static void open(AppUser user, String screen) throws Exception {
        user.tap(R.id.hamburger_button_menu);
        user.tap("Weather");
        user.tap(screen);
    }

    /**
     * Opens the map of the menu, which centres on the block's city and shows the layer with the time of its frame;
     * its settings list the layers and the one chosen becomes the map's. The camera it ends on.
     */
    private static CameraPosition map(AppUser user, String screen, String shownLayer, String[] layers, String chosen)
            throws Exception {
        open(user, screen);
        NavigationActivity main = user.top(NavigationActivity.class);
        WSIMapView map = (WSIMapView) main.findViewById(R.id.map_view);
        TextView layer = (TextView) main.findViewById(R.id.current_layer_text);
        TextView time = (TextView) main.findViewById(R.id.current_layer_time);
        user.await("the frame's time", () -> time.getText().toString().matches("\\d{1,2}:\\d\\d [AP]M .+"));
        assertEquals(shownLayer, map.getWSIMap().getActiveRasterLayer().getName());
        assertEquals(shownLayer, layer.getText().toString());
        CameraPosition camera = ((MapView) map.getChildAt(0)).getMap().getCameraPosition();
        assertEquals(41.4993, camera.target.latitude, 1e-4);
        assertEquals(-81.6944, camera.target.longitude, 1e-4);

        user.tap(((View) map.getParent()).findViewById(R.id.button_settings));
        user.top(WsiRadarSettingsActivity.class);
        user.sees(layers);
        user.tap(chosen);
        user.tap("Done");
        user.top(NavigationActivity.class);
        assertEquals(chosen, map.getWSIMap().getActiveRasterLayer().getName());
        assertEquals(chosen, layer.getText().toString());
        return camera;
    }

    @Test
    public void radarAndTrafficMapsCentreOnTheCityShowTheirLayerAndTakeTheOneChosenInTheirSettings() throws Exception {
        AppUser user = AppUser.start();
        CameraPosition radar = map(user, "Radar", "Radar", new String[] {"None", "Radar", "Satellite",
                "Radar And Satellite", "Traffic", "Road Weather", "Traffic And Radar", "Traffic And Road Weather"},
                "Satellite");
        CameraPosition traffic = map(user, "Traffic", "Traffic", new String[] {"Traffic", "Road Weather",
                "Traffic And Radar", "Traffic And Road Weather"}, "Traffic And Radar");
        // the traffic block's radius is a quarter of the radar's: the map shows a smaller area
        assertTrue(traffic.zoom > radar.zoom);
    }

    @Test
    public void theForecastOpensOnTheEditionsCity() throws Exception {
        AppUser user = AppUser.start();
        open(user, "WSI Forecast");
        user.sees("Cleveland, OH", "41°F", "Cloudy", "Humidity: 74%");
    }
}
