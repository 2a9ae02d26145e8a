package com.valteno.android.googlemapslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.SwarmService;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class WDTSwarmManagerTest {

    private SwarmService swarm;
    private GoogleMap map;
    private final List<Object> events = new CopyOnWriteArrayList<Object>();

    private final WDTSwarmOverlayListener listener = new WDTSwarmOverlayListener() {
        @Override
        public void onOverlayDateChanged(Date date) {
            events.add(date);
        }

        @Override
        public void onOverlayFrameProcessed(int current, int total) {
            events.add(current + "/" + total);
        }

        @Override
        public void onOverlayCreationFailed() {
            events.add("failed");
        }
    };

    @Before
    public void setUp() {
        swarm = StandInServer.start().service(SwarmService.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        mapView.onCreate(null);
        map = mapView.getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.88, -87.63), 6));
        WDTSwarmManager.getInstance().setMapView(mapView, listener);
        WDTSwarmManager.getInstance().setAuthentication("wdt-test-key");
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private List<String> requestsOf(String layers) {
        List<String> found = new ArrayList<String>();
        for (String request : swarm.tileRequests()) {
            if (request.startsWith(layers)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void latestFramesAreRequestedAsTilesOfTheMapInView() throws Exception {
        WDTSwarmManager.getInstance().overlayForGroup(WDTSwarmManager.GROUP_STORMS, WDTSwarmManager.BASELAYER_RADAR);

        Await.until("frame time", () -> !events.isEmpty());
        assertTrue(events.get(0) instanceof Date);
        String latest = utc((Date) events.get(0));
        Await.until("tiles in view", () -> map.getTileOverlays().size() == 1
                && !map.getTileOverlays().get(0).getTiles().isEmpty()
                && map.getTileOverlays().get(0).getTiles().size() == requestsOf("lowaltradarcontours,stormcells ").size());

        Collection<Tile> tiles = map.getTileOverlays().get(0).getTiles().values();
        for (Tile tile : tiles) {
            assertEquals(256, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getWidth());
        }
        for (String request : requestsOf("lowaltradarcontours,stormcells ")) {
            assertTrue(request, request.startsWith("lowaltradarcontours,stormcells " + latest + ","));
            assertTrue(request, request.matches(".* 6/\\d+/\\d+"));
        }
    }

    @Test
    public void animationBuildsOneFrameOfTilesForEachFrameTime() throws Exception {
        WDTSwarmOverlay overlay = WDTSwarmManager.getInstance().overlayForGroup(WDTSwarmManager.GROUP_NONE,
                WDTSwarmManager.BASELAYER_SATELLITE);
        Await.until("frame time", () -> !events.isEmpty());
        overlay.setAnimating(true);

        Await.until("six frames", () -> map.getGroundOverlays().size() == 6);
        assertTrue(events.contains("6/6"));
        Set<String> frameTimes = new HashSet<String>();
        for (String request : requestsOf("irsatellitegrid ")) {
            frameTimes.add(request.split(" ")[1]);
        }
        assertEquals(6, frameTimes.size());
        List<String> sorted = new ArrayList<String>(frameTimes);
        Collections.sort(sorted);
        assertEquals(utc((Date) events.get(0)), sorted.get(5));
    }

    @Test
    public void groupWithoutLayersOfItsOwnShowsTheBaseLayer() throws Exception {
        WDTSwarmOverlay overlay = WDTSwarmManager.getInstance().overlayForGroup(WDTSwarmManager.GROUP_WIND,
                WDTSwarmManager.BASELAYER_RADAR);

        assertNotNull(overlay);
        Await.until("base layer tiles", () -> !requestsOf("lowaltradarcontours ").isEmpty());
    }
}
