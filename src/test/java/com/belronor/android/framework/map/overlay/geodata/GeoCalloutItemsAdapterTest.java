package com.belronor.android.framework.map.overlay.geodata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.CoastalPolygon;
import com.belronor.android.framework.map.overlay.geodata.model.Earthquake;
import com.belronor.android.framework.map.overlay.geodata.model.GeoObject;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.HurricanePosition;
import com.belronor.android.framework.map.overlay.geodata.model.StormCell;
import com.belronor.android.framework.map.overlay.geodata.model.Tide;
import com.belronor.android.framework.map.overlay.geodata.model.TrafficIncident;
import com.belronor.android.framework.map.overlay.geodata.model.WatchWarningPolygon;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class GeoCalloutItemsAdapterTest {

    private static final LatLng CHICAGO = new LatLng(41.88, -87.63);
    private static final List<LatLng> LAKE_AREA = Arrays.asList(new LatLng(41.9, -87.6), new LatLng(42.3, -87.6),
            new LatLng(42.3, -87.2), new LatLng(41.9, -87.2));

    private Application app;
    private WSIMapSettingsManager settings;
    private GeoCalloutItemsAdapter callout;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        settings = new WSIMapSettingsManager(app);
    }

    /** The callout of the object's item, as the map opens it on a tap, and its first row. */
    private View row(GeoObject object) {
        List<GeoOverlayItem> items = Collections.singletonList(object.createOverlayItem(settings, app.getResources()));
        callout = AbstractGeoCalloutItemsAdapter.create(items);
        return callout.getAdapter(app, settings).getView(0, null, new FrameLayout(app));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.geo_callout_icon)).getDrawable()).getCreatedFromResId();
    }

    private List<Integer> loadAdditionalData() throws Exception {
        List<Integer> results = new CopyOnWriteArrayList<Integer>();
        callout.loadItemsAdditionalData(new Handler(Looper.getMainLooper(), message -> results.add(message.what)),
                settings);
        Await.until("additional data", () -> !results.isEmpty());
        return results;
    }

    @Test
    public void stormCellRowGivesSpeedDirectionAndTime() {
        View row = row(new StormCell(CHICAGO, 8, 40, 45, new Date()));

        assertEquals("Storm Cell", callout.getCalloutTitle(app.getResources()));
        assertTrue(text(row, R.id.geo_callout_text), text(row, R.id.geo_callout_text)
                .startsWith("Speed: 25 mph\nDirection: NE\nDate: "));
        assertEquals(R.drawable.tvs_new, icon(row));
    }

    @Test
    public void hurricaneCalloutIsTitledByKindAndNameWithItsLegend() {
        View row = row(new HurricanePosition(CHICAGO, HurricanePosition.Type.HURRICANE, "Ian", 4, 240));
        View content = LayoutInflater.from(app).inflate(callout.getCalloutContentLayout(), null);
        callout.initCalloutContent(content);

        assertEquals("Hurricane Ian", callout.getCalloutTitle(app.getResources()));
        assertEquals("Hurricane", text(content, R.id.geo_callout_legend_hurricane_legend_label));
        assertEquals("Category: 4\nMax winds: 149 mph", text(row, R.id.geo_callout_text));
        assertEquals(R.drawable.hurricane, icon(row));
    }

    @Test
    public void tideRowIsTheStationsTable() {
        View row = row(new Tide(CHICAGO, "Chicago Harbor", Arrays.asList("1/15/2024 06:12", "1/15/2024 12:30"),
                Arrays.asList("High", "Low"), Arrays.asList("3.2", "0.4")));

        assertEquals("Tides", callout.getCalloutTitle(app.getResources()));
        assertEquals("Chicago Harbor  -  41.88N/87.63W", text(row, R.id.tide_geo_callout_name));
        TableLayout table = (TableLayout) row.findViewById(R.id.tide_geocallout_table);
        assertEquals(3, table.getChildCount());
        assertEquals("Height", text(table.getChildAt(0), R.id.tide_geo_callout_height_column));
        assertEquals("6:12 AM", text(table.getChildAt(1), R.id.tide_geo_callout_time_column));
        assertEquals("3.2 ft", text(table.getChildAt(1), R.id.tide_geo_callout_height_column));
        assertEquals("Low", text(table.getChildAt(2), R.id.tide_geo_callout_type_column));
    }

    @Test
    public void coastalRowShowsTheMarineForecastLoadedFromTheService() throws Exception {
        settings.getSettings(WSIMapServicesSettings.class).setServiceId("member-1");
        row(new CoastalPolygon(LAKE_AREA, "LMZ740"));
        assertTrue(callout.requireLoadOfAdditionData());

        assertEquals(GeoCalloutItemsAdapter.GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FINISHED,
                (int) loadAdditionalData().get(0));
        View row = callout.getAdapter(app, settings).getView(0, null, new FrameLayout(app));
        assertEquals("Marine Forecast", callout.getCalloutTitle(app.getResources()));
        assertEquals("Northeast winds 10 to 15 knots. Waves 2 to 4 feet.", text(row, R.id.geo_callout_costal_desc));
    }

    @Test
    public void watchWarningRowGivesTheAlertAndWhenItIsInForce() {
        View row = row(new WatchWarningPolygon(LAKE_AREA, "W", "TO", new Date(), new Date()));

        assertEquals("Watches & Warnings", callout.getCalloutTitle(app.getResources()));
        assertEquals("Tornado Warning", text(row, R.id.geo_callout_ww_title));
        assertTrue(text(row, R.id.geo_callout_ww_desc).matches("Start: .*\nEnd: .*"));
    }

    @Test
    public void earthquakeRowGivesMagnitudeRegionAndAge() {
        View row = row(new Earthquake(CHICAGO, 4.6f, "Southern Alaska",
                new Date(System.currentTimeMillis() - 2 * 3600 * 1000L)));

        assertEquals("Earthquake", callout.getCalloutTitle(app.getResources()));
        assertTrue(text(row, R.id.geo_callout_text).startsWith("Magnitude: 4.6\nRegion: Southern Alaska\nDate: "));
        assertEquals(R.drawable.earthquake_date2, icon(row));
    }

    @Test
    public void trafficIncidentRowGivesTypeDirectionAndDescription() {
        View row = row(new TrafficIncident(CHICAGO, "Accident", "Northbound", "Two right lanes blocked"));

        assertEquals("Traffic Incident", callout.getCalloutTitle(app.getResources()));
        assertEquals("Type: Accident\nDirection: Northbound\nTwo right lanes blocked", text(row, R.id.geo_callout_text));
        assertEquals(R.drawable.traffic_incident, icon(row));
    }

    @Test
    public void metricMapShowsKilometresAndMetres() {
        settings.getSettings(WSIMapMeasurementUnitsSettings.class)
                .setMeasurementUnitsSystem(MeasurementUnitsSystem.METRIC);

        assertTrue(text(row(new StormCell(CHICAGO, 0, 40, 180, new Date())), R.id.geo_callout_text)
                .startsWith("Speed: 40 km/h\nDirection: S\n"));
        View tide = row(new Tide(CHICAGO, "Chicago Harbor", Collections.singletonList("1/15/2024 06:12"),
                Collections.singletonList("High"), Collections.singletonList("3.2")));
        assertEquals("1.0 m", text(((TableLayout) tide.findViewById(R.id.tide_geocallout_table)).getChildAt(1),
                R.id.tide_geo_callout_height_column));
    }

    @Test
    public void coastalZoneWithoutForecastReportsFailure() throws Exception {
        settings.getSettings(WSIMapServicesSettings.class).setServiceId("member-1");
        row(new CoastalPolygon(LAKE_AREA, "XXZ000"));

        assertEquals(GeoCalloutItemsAdapter.GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FAILED,
                (int) loadAdditionalData().get(0));
    }

    @Test
    public void watchWithoutItsOwnTitleIsNamedBySubtypeAndType() {
        View row = row(new WatchWarningPolygon(LAKE_AREA, "A", "SV", new Date(), new Date()));

        assertEquals("Severe Thunderstorm Watch", text(row, R.id.geo_callout_ww_title));
    }
}
