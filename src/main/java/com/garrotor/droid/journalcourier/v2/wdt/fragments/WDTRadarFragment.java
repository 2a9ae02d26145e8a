/*
 * Shows a map with an animated weather overlay from the swarm library and keeps it refreshed while
 * the fragment is visible. onVCreate reads layer names and transparency from settings, and
 * onViewCreated creates the MapView and requests the map asynchronously. Once onMapReady delivers
 * the map, the code configures it, centers the camera, reloads settings and builds the overlay.
 * addOverlay and removeOverlay share the overlay and a Handler: each build schedules another
 * rebuild one minute later, and removal cancels it. Pausing tears the overlay down and detaches
 * the camera listener, and resuming restores both, while camera moves are forwarded to the
 * overlay.
 */
package com.garrotor.droid.journalcourier.v2.wdt.fragments;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.wdt.WDTOnOverlayChangedListener;
import com.garrotor.droid.journalcourier.v2.wdt.activities.WDTRadarSettingsActivity;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;
import com.garrotor.droid.journalcourier.v2.weather.WeatherActivity;
import com.valteno.android.googlemapslib.WDTSwarmManager;
import com.valteno.android.googlemapslib.WDTSwarmOverlay;
import com.valteno.android.googlemapslib.WDTSwarmOverlayListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WDTRadarFragment extends VerveFragment implements WDTSwarmOverlayListener, GoogleMap.OnCameraChangeListener,
        OnMapReadyCallback {


    /** Base layer name constants */
    // WDT's name for the IR satellite grid layer
    public static final String BASE_LAYER_SATELLITE = "irsatellitegrid";
    // WDT's name for the low-altitude radar layer.
    public static final String BASE_LAYER_RADAR = "lowaltradarcontours";

    public static final String DEFAULT_BASE_LAYER = BASE_LAYER_RADAR;
    public static final String DEFAULT_OVERLAY = "overlaynone";

	/** Graphics settings constants */
	public static final int DEFAULT_TRANSPARENCY = 40;
	public static final boolean DEFAULT_SHOW_LEGEND = true;
	/**
	 * Zoom used by getZoomForRadius when no radius can be parsed from either URL.
	 */
	public static final float DEFAULT_ANIMATION_ZOOM = 7.0f;
    /**
     * Delay between overlay rebuilds; addOverlay posts the rebuild runnable with this delay, so
     * the overlay is recreated once a minute.
     */
    final long REFRESH_INTERVAL_MILLIS = 60000;
    /**
     * Frame count given to every overlay created in addOverlay.
     */
    static final int NUM_ANIMATION_FRAMES = 10;

    /**
     * Toggled by the resize button and passed to the listener; starts collapsed, and the button
     * shows the expand arrow.
     */
    private boolean mapExpanded = false;
    /**
     * Set in onVCreate; when true the resize button is hidden and mapExpanded never changes.
     */
    private boolean isTablet = false;
    /**
     * Its latitude, longitude and radius query parameters are read when the camera is centered and
     * the zoom is computed, so it must be set before onMapReady runs to have an effect.
     */
    private String pseudoUrl = null;

    public void setPseudoUrl(String pseudoUrl) {
        this.pseudoUrl = pseudoUrl;
    }

    /**
     * Told the new expanded state each time the resize button is tapped.
     */
    public interface RadarFragmentInteractionListener {
        void onMapResize(boolean expanded);
    }

    private MapView mapView;
    /**
     * Current overlay, or null when none is shown, creation failed or it was removed.
     */
    private WDTSwarmOverlay swarmOverlay;
    private WDTOnOverlayChangedListener mOverlayChangedListener;
    /**
     * Created lazily by addOverlay and set to null by removeOverlay; a null value means no rebuild
     * is pending.
     */
    private Handler refreshTimer;
	/**
	 * Fraction passed to the overlay, e.g. a stored setting of 40 becomes 0.4f.
	 */
	private float overlayTransparency;
    private String baseLayer;
    /**
     * Group name compared in the overlay-changed callback and passed with baseLayer to
     * overlayForGroup.
     */
    private String overlayGroup;
	private TextView textViewTimer;
	private ImageView imageViewLegend;
    private GoogleMap googleMap;
    private View contentView;
    /**
     * Held weakly, so the caller must keep its own strong reference or resize events stop being
     * delivered.
     */
    private WeakReference<RadarFragmentInteractionListener> radarFragmentInteractionListener;
    private EventLogger eventLogger;
    /**
     * Calls addOverlay, which reposts this same runnable, so it forms a repeating one-minute cycle
     * that only removeOverlay breaks.
     */
    private Runnable mUpdateFrameTimesRunnable = new Runnable() {
        public void run() {
            addOverlay();
        }
    };

    public void setRadarFragmentInteractionListener(RadarFragmentInteractionListener listener) {
        radarFragmentInteractionListener = new WeakReference<>(listener);
    }

    @Override
	public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        // Ordinal comparison, so LARGE and any size after it in the enum count as a tablet.
        isTablet = VerveUtils.getScreenSize(getContext()).ordinal() >= VerveUtils.ScreenSize.LARGE.ordinal();
        eventLogger = VerveApplication.getInstance().getEventLogger();
		overlayTransparency = (float) SettingsManager.getInstance().getWDTOverlayTransparency() / 100f;
		// Values already set on this instance are kept; only null fields are filled from settings.
		if(baseLayer == null){
			baseLayer = SettingsManager.getInstance().getWDTMapBaseLayer();
		}
		if(overlayGroup == null){
			overlayGroup = SettingsManager.getInstance().getWDTMapOverlay();
		}
	}


    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in contentView so onVStart can retry map setup on the same view.
        contentView = inflater.inflate(R.layout.wdt_mapview, null);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeMap(savedInstanceState, view);

        // Created once per fragment; the callback rebuilds the overlay only for a non-null group
        // that differs from overlayGroup.
        if(mOverlayChangedListener == null){
            mOverlayChangedListener = new WDTOnOverlayChangedListener() {
                @Override
                public void onOverlayChanged(String inOverlayGroup) {
                    if(inOverlayGroup != null && !overlayGroup.equals(inOverlayGroup)){
                        addOverlay();
                    }
                }
            };
        }

        // Called with overlayGroup itself, so the comparison finds them equal and nothing is added
        // here; the first overlay comes from onMapReady.
        mOverlayChangedListener.onOverlayChanged(overlayGroup);
    }

	@Override
	public void onVStart(){
        super.onVStart();
        // initMap sets mapView to null on failure, so this retries setup each time the fragment
        // starts until it succeeds.
        if(mapView == null && contentView != null){
            initializeMap(null, contentView);
        }
    }

    @Override
	public void onVDestroy() {
		super.onVDestroy();



        if(radarFragmentInteractionListener != null) {
            radarFragmentInteractionListener.clear();
            radarFragmentInteractionListener = null;
        }

        // MapView lifecycle calls are forwarded, and any exception is printed rather than
        // rethrown.
        if(mapView != null) {
            try {
                mapView.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}


    @Override
    public void onVResume() {
        super.onVResume();

        if (mapView != null) {
            try {
                mapView.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reloads settings only when the map view exists, so changes made in the settings
            // screen apply when the user returns.
            setWDTSettings();
        }
        // Restores the camera listener that onVPause cleared and rebuilds the overlay with the
        // reloaded settings.
        if(this.googleMap != null) {
            this.googleMap.setOnCameraChangeListener(this);
            addOverlay();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();

        // Cancels the pending rebuild first, so nothing refreshes while the fragment is paused.
        removeOverlay();

        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try {
            if(this.googleMap != null) {
                this.googleMap.setOnCameraChangeListener(null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }


    @Override
 	public void onVSaveInstanceState(Bundle outState) {
		if(mapView != null){
            try{
                mapView.onSaveInstanceState(outState);
            }catch(Exception e){
                e.printStackTrace();
            }
		}
	}


    @Override
	public void onLowMemory(){
		super.onLowMemory();
        if(mapView != null) {
            try{
                mapView.onLowMemory();
            }catch(Exception e){
                e.printStackTrace();
            }
		}
	}

	@Override
	public void onOverlayFrameProcessed(int inNumFrames, int inTotalFrames) {

	}


    @Override
    public void onOverlayDateChanged(Date date) {
        if(textViewTimer != null){
            // Hour, minutes and am/pm marker; getLocalizedTime uppercases the marker and strips a
            // leading zero.
            String localTime = getLocalizedTime(date.getTime(), "%l:%M %p");
            textViewTimer.setText(localTime);
        }
    }

    @Override
    public void onOverlayCreationFailed() {
        // Dropping the overlay also cancels the pending rebuild, so nothing retries until
        // addOverlay runs again on resume.
        removeOverlay();

    }


    /**
     * Initializes the map and its controls, or shows an error if the map can't be created.
     *
     * @param savedInstanceState Bundle from the activity
     */
    private void initializeMap(Bundle savedInstanceState, View fragmentView) {
        // On success the controls are wired and any earlier error is hidden; on failure only the
        // error stub is shown and the controls stay unwired.
        if (initMap(savedInstanceState, fragmentView)) {
            initMapControls(fragmentView);
            hideError(fragmentView);
        }else{
            showError(fragmentView, getString(R.string.error_999));
        }
    }

    private boolean initMap(Bundle savedInstanceState, View fragmentView) {
        mapView = (MapView) fragmentView.findViewById(R.id.mapView);
        boolean success = true;
        try {

            mapView.onCreate(savedInstanceState);
            // Gives the singleton manager the map view and this fragment as overlay listener
            // before the map is requested, so the manager has both by the time onMapReady leads to
            // overlayForGroup.
            WDTSwarmManager.getInstance().setMapView(mapView, this);
            WDTSwarmManager.getInstance().setAuthentication(VerveUtils.getWDTApiKey());
            // The map arrives later in onMapReady; no overlay work happens until then.
            mapView.getMapAsync(this);
        }
        catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();
            if(mapView != null){
                mapView.setVisibility(View.GONE);
            }
            mapView = null;
            success = false;
        }

        return success;
    }

    private void initMapControls(View fragmentView) {
        textViewTimer = (TextView)fragmentView.findViewById(R.id.textViewTimer);
        imageViewLegend = (ImageView)fragmentView.findViewById(R.id.imageViewBaseLegend);

        ImageButton buttonSettings = (ImageButton)fragmentView.findViewById(R.id.buttonSettings);
        ImageButton buttonLocation = (ImageButton)fragmentView.findViewById(R.id.buttonLocation);
        // Final so the click listener can swap this button's icon.
        final ImageButton buttonResize = (ImageButton)fragmentView.findViewById(R.id.buttonResize);

        buttonSettings.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });


        buttonLocation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                centerToMyLocation();
            }
        });

        if(isTablet) {
            buttonResize.setVisibility(View.GONE);

        }
        else{
            buttonResize.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Flips the state, notifies the listener only if it is still reachable, then
                    // shows the collapse arrow when expanded and the expand arrow otherwise.
                    mapExpanded = !mapExpanded;
                    if(radarFragmentInteractionListener != null && radarFragmentInteractionListener.get() != null) {
                        radarFragmentInteractionListener.get().onMapResize(mapExpanded);
                    }
                    if (mapExpanded) {
                        buttonResize.setImageResource(R.drawable.arrow_collapse);
                    } else {
                        buttonResize.setImageResource(R.drawable.arrow_expand);
                    }

                }
            });
        }
    }

    private void showError(View fragmentView, String aMessage) {
        if(fragmentView != null){
            // A ViewStub removes itself when inflated, so a second call finds no stub and leaves
            // the first message in place.
            ViewStub viewStubError = (ViewStub)fragmentView.findViewById(R.id.stub_error);
            if(viewStubError != null){
                View inflatedStub = viewStubError.inflate();
                final View containerError = inflatedStub.findViewById(R.id.wdt_error_container);
                containerError.setVisibility(View.VISIBLE);

                TextView textError = (TextView) containerError.findViewById(R.id.wdt_text_error);
                textError.setText(aMessage);
            }
        }
    }
    private void hideError(View fragmentView) {
        // Before the stub is inflated the container does not exist and this does nothing.
        final View containerError = fragmentView.findViewById(R.id.wdt_error_container);
        if(containerError != null) {
            containerError.setVisibility(View.GONE);
        }
    }



    private void addOverlay() {
        // Clearing first keeps at most one overlay and one pending rebuild at a time.
        removeOverlay();

        if(googleMap != null) {
            // A null result is only logged, yet the rebuild is still scheduled, so the lookup is
            // retried a minute later.
            swarmOverlay = WDTSwarmManager.getInstance().overlayForGroup(overlayGroup, baseLayer);
            if(swarmOverlay != null) {
                swarmOverlay.setNumAnimationFrames(NUM_ANIMATION_FRAMES);
                swarmOverlay.setAnimating(true);
                swarmOverlay.setTransparency(overlayTransparency);
            }else{
                eventLogger.logDebugWeather("WDTRadarFragment-addOverlay", "No overlay for map!");
            }
            if (refreshTimer == null) {
                // A no-argument Handler binds to the looper of the calling thread, which for these
                // lifecycle and map callbacks is the main thread.
                refreshTimer = new Handler();
            }
            refreshTimer.postDelayed(mUpdateFrameTimesRunnable, REFRESH_INTERVAL_MILLIS);
        }

    }



    private void removeOverlay() {
        // Cancels the pending rebuild and drops the Handler so addOverlay creates a fresh one.
        if (refreshTimer != null) {
            refreshTimer.removeCallbacks(mUpdateFrameTimesRunnable);
            refreshTimer = null;
        }

        if (swarmOverlay != null) {
            swarmOverlay.remove();
            swarmOverlay = null;
        }
    }

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Lets the overlay follow the visible region; ignored while no overlay exists.
		if (this.swarmOverlay != null) {
    		this.swarmOverlay.cameraChangedTo(cameraPosition);
    	}
	}

	

	/**
	 * Loads user defined settings
	 */
	private void setWDTSettings() {

        SettingsManager settingsManager = SettingsManager.getInstance();
		// Only stored here; the shown overlay keeps its old transparency until addOverlay builds a
		// new one.
		overlayTransparency = (float) settingsManager.getWDTOverlayTransparency() / 100f;

		if(imageViewLegend != null) {
			if (settingsManager.isWDTLegendEnabled()) {
				imageViewLegend.setVisibility(View.VISIBLE);
			} else {
				imageViewLegend.setVisibility(View.GONE);
			}
		}
        if(googleMap != null) {
            // The GPS map-type setting selects hybrid imagery; otherwise the normal road map is
            // used.
            if (settingsManager.isWDTRMapTypeGPS()) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
			baseLayer = settingsManager.getWDTMapBaseLayer();
            // The radar layer gets the radar legend; any other base layer gets the cloud legend.
            if (baseLayer.equals(BASE_LAYER_RADAR)) {
                // API 21 and later use the themed getDrawable overload; older releases only have
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= 21) {
                    imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_radar, getContext().getTheme()));
                }else{
                    imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_radar));
                }
            }
            else {
                if (Build.VERSION.SDK_INT >= 21) {
                    imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_clouds, getContext().getTheme()));
                }else{
                    imageViewLegend.setImageDrawable(getResources().getDrawable(R.drawable.map_legend_clouds));
                }
			}

		// Read here, but the displayed overlay changes only on the next addOverlay.
		overlayGroup = settingsManager.getWDTMapOverlay();

	}



    /**
     * Formats with the strftime-style android.text.format.Time; %Z is swapped for a placeholder
     * before formatting and filled with the zone name afterwards.
     */
    private static String getLocalizedTime(long inMillis, String inFormat) {
        boolean wantsTimeZone = false;
        if (inFormat.contains("%Z")) {
            wantsTimeZone = true;
            inFormat = inFormat.replace("%Z", "*Z*");
        }
        Time time = new Time();
        time.set(inMillis);

        String ret = time.format(inFormat);
        // Uppercases a space-preceded am or pm only when the format asked for a marker, e.g.
        // "09:05 pm" becomes "09:05 PM".
        if (inFormat.contains("%p") && ret.contains(" am")) {
            ret = ret.replace(" am", " AM");
        }

        if (inFormat.contains("%p") && ret.contains(" pm")) {
            ret = ret.replace(" pm", " PM");
        }

        // Strips one leading zero, e.g. "09:05 PM" becomes "9:05 PM".
        if (ret.startsWith("0")) {
            ret = ret.substring(1);
        }
        if (wantsTimeZone) {
            // The zone abbreviation is taken for the current moment, not for inMillis, so a
            // daylight-saving label reflects now.
            SimpleDateFormat df = new SimpleDateFormat("zzz", Locale.US);
            String timeZone = df.format(new Date());
            ret = ret.replace("*Z*", timeZone);
        }
        // Works with the step above on dates, e.g. "03/07" becomes "3/07" and then "3/7".
        return ret.replaceAll("/0", "/"); // eliminate leading zeros after slashes
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            this.googleMap = googleMap;
            // Initializes the maps library before camera updates are built from
            // CameraUpdateFactory.
            MapsInitializer.initialize(getContext());
            googleMap.setOnCameraChangeListener(this);
            // The my-location layer is drawn, but the built-in button is disabled because the
            // fragment's own location button centers the camera.
            googleMap.setMyLocationEnabled(true);
            UiSettings settings = googleMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            googleMap.setOnCameraChangeListener(this);

            // Settings are loaded before the overlay is built, so the first overlay uses the
            // stored layers and transparency.
            centerToSelectedLocation();
            setWDTSettings();
            addOverlay();

        }
    }


    private void openSettings() {
        startActivity(WDTRadarSettingsActivity.createIntent(getActivity()));
    }

    private void centerToSelectedLocation() {
        if(googleMap != null) {
            WDTLocation selectedLocation;
            LatLng location;
            // A pseudo location is used when the host is a WeatherActivity with a non-empty pseudo
            // URL; otherwise the normal selected location is used.
            if((getActivity() instanceof WeatherActivity) && !TextUtils.isEmpty(((WeatherActivity) getActivity()).getPseudoUrl())) {
                selectedLocation = SettingsManager.getInstance().getWDTSelectedPseudoLocation();
            } else {
                selectedLocation=SettingsManager.getInstance().getWDTSelectedLocation();
            }
            // Order of sources: saved location coordinates, then this fragment's pseudoUrl, then
            // the forecast block URL.
            if ( selectedLocation != null && selectedLocation.getLocationCoordinates() != null) {
                location = new LatLng(selectedLocation.getLocationCoordinates().latitude, selectedLocation.getLocationCoordinates().longitude);
            } else if(pseudoUrl != null && !TextUtils.isEmpty(pseudoUrl)) {
                // If a parameter is missing or malformed, its coordinate stays 0; a failure on
                // latitude keeps an already parsed longitude.
                double longitude = 0;
                double latitude = 0;
                try {
                    longitude = Double.parseDouble(Uri.parse(pseudoUrl).getQueryParameter("longitude"));
                    latitude = Double.parseDouble(Uri.parse(pseudoUrl).getQueryParameter("latitude"));

                } catch(NumberFormatException | NullPointerException e) {
                    Logger.logDebug("Cannot parse coordinates from data block:" + e.getMessage());
                }
                location = new LatLng(latitude, longitude);
            } else {
                location = revertToHierarchyValues();
            }
            // Null only when revertToHierarchyValues fails, in which case the camera is left where
            // it is.
            if (location != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, getZoomForRadius()));
                googleMap.setOnCameraChangeListener(this);
            }
        }
    }

    private void centerToMyLocation() {
        if(googleMap != null) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Takes the best enabled provider for an empty Criteria and its last known fix, then
            // falls back to the saved last location, then to the forecast block URL.
            String provider = locationManager.getBestProvider(criteria, true);
            Location locationNetwork = provider != null ? locationManager.getLastKnownLocation(provider) : null;
            Location myLocation;
            if (locationNetwork==null) {
                myLocation = SettingsManager.getInstance().getLastLocation();
            } else {
                myLocation = locationNetwork;
            }

            LatLng location;
            if (myLocation != null) {
                location = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            } else {
                location = revertToHierarchyValues();
            }
            if (location != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, getZoomForRadius()));
                googleMap.setOnCameraChangeListener(this);
            }
        }
    }

    /**
     * Reads latitude and longitude from the forecast block's XML URL query; a null anywhere in the
     * chain or a missing or bad parameter is caught and yields null.
     */
    private LatLng revertToHierarchyValues() {
        LatLng location;
        try {
            double latitude = Double.parseDouble(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl()).getQueryParameter("latitude"));
            double longitude = Double.parseDouble(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl()).getQueryParameter("longitude"));
            location = new LatLng(latitude, longitude);
        } catch(NumberFormatException | NullPointerException e) {
            eventLogger.logDebugWeather("WDTRadarFragment-revertToHierarchyValues","Cannot parse coordinates from data block:" + e.getMessage());
            location = null;
        }
        return location;
    }

    private float getZoomForRadius() {
        // Zoom level derived from the data block's radius (in km); falls back to the default zoom.
        int radius = 0;
        float retVal;
        try {
            // A non-empty pseudoUrl takes precedence over the forecast block URL as the radius
            // source.
            if(pseudoUrl != null && !TextUtils.isEmpty(pseudoUrl)) {
                radius = Integer.parseInt(Uri.parse(pseudoUrl).getQueryParameter("radius"));
            } else {
                radius = Integer.parseInt(Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl()).getQueryParameter("radius"));
            }

            // Integer math makes radius*1000/500 equal radius*2, so the zoom is 16 minus log2 of
            // twice the radius; e.g. radius 50 gives 16 - log2(100), about 9.36. A radius of 0
            // makes the log negative infinity, so the result is positive infinity.
            retVal = (float) (16 - Math.log(radius * 1000 / 500) / Math.log(2) );
        } catch(NumberFormatException | NullPointerException e) {
            retVal = DEFAULT_ANIMATION_ZOOM;
        }
        return retVal;
    }

}
