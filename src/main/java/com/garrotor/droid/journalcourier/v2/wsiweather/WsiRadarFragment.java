/*
 * Hosts a WSIMapView that shows a raster weather or traffic layer, in one of two modes picked by a
 * boolean argument, centred on a point and radius taken from the parameters in initParameters. The
 * map view is built in onVCreateView through initializeMap and fed the fragment's lifecycle calls;
 * onVDestroyView tears it down, and onVStart builds it again if it is missing. Saved settings for
 * layer, transparency, units, legend and traffic incidents are read from SettingsManager and
 * applied to the map on start, on resume and after the settings screen returns. The fragment is
 * the map's delegate, so frame, tile and overlay callbacks update the layer time label and raise
 * throttled error dialogs. initParameters must be set through setUriQuery or restored state before
 * the view is created.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.LocationDialogHandler;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.belronor.android.framework.map.WSIMap;
import com.belronor.android.framework.map.WSIMapGeoOverlay;
import com.belronor.android.framework.map.WSIMapRasterLayer;
import com.belronor.android.framework.map.WSIMapRasterLayerDataDisplayMode;
import com.belronor.android.framework.map.WSIMapRasterLayerTimeDisplayMode;
import com.belronor.android.framework.map.WSIMapType;
import com.belronor.android.framework.map.WSIMapView;
import com.belronor.android.framework.map.WSIMapViewDelegate;
import com.belronor.android.framework.settings.MeasurementUnitsSystem;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Each map-driven UI refresh goes through configureUIForCurrentLayer, which reads the map's active
 * layer rather than any cached copy.
 */
public class WsiRadarFragment extends VerveFragment implements WSIMapViewDelegate {

	/**
	 * Request code for WsiRadarSettingsActivity; onVActivityResult reacts to it only when paired
	 * with RESULT_OK.
	 */
	private static final int REQUEST_CODE_SETTINGS = 1234;

	/**
	 * Argument key read in onVCreate; when it is absent isTraffic stays false and the fragment
	 * runs in radar mode.
	 */
	public static final String ARG_IS_TRAFFIC = "WsiRadarFragment.IsTraffic";

	/**
	 * Bundle key that keeps the default-zoom flag across recreation, so the camera is not moved
	 * again after a rotation.
	 */
	private static final String KEY_IS_DEFAULT_VISIBLE_AREA_SET = "is_default_visible_area_set";
	/**
	 * Fragment tag that lets showDialog replace, and hideDialog find, the single geo-overlay
	 * failure dialog.
	 */
	private static final String GEO_DATA_UPDATE_FAILED_DIALOG_FRAGMENT_TAG = "geo_data_update_failed_dialog_fragment_tag";

	/**
	 * Fallback transparency when the settings result carries no "transparency" extra.
	 */
	public static final int DEFAULT_MAP_TRANSPARENCY = 40;

	// Overlay
	private static final String TRAFFIC_INCIDENTS = "Traffic Incidents";

	/**
	 * Pattern of hour, minutes, AM/PM marker and time zone used for the layer time label; the
	 * instance is static and shared by every fragment.
	 */
	private static final SimpleDateFormat LAYER_TIME_FORMAT = new SimpleDateFormat("h:mm a zz");

	/**
	 * Null until initMap succeeds, and set back to null when map creation fails or the view is
	 * destroyed.
	 */
	private WSIMapView mapView;

	private ToggleButton animateToggleButton;

	/**
	 * True once the camera has been moved to the initParameters area; saved in
	 * onVSaveInstanceState.
	 */
	private boolean isDefaultVisisbleAreaSet;
	private boolean isTraffic;

	/**
	 * Supplies member id, map id, centre and radius; initMap and the zoom and overlay code
	 * dereference it without a null check.
	 */
	private WsiRadarParameters initParameters;

	private TextView currentLayerText = null;
	private TextView currentLayerTime = null;
	private ImageView currentLayerLegend = null;

	/**
	 * Seeded in onVCreate and kept current by onNetworkStatusChanged; the animate button checks it
	 * before starting a loop.
	 */
	private boolean networkConnected;

	LocationDialogHandler locationDialogHandler;

	private RelativeLayout relativeLayoutRoot = null;

	private View contentView;

	/**
	 * Weak so the fragment does not keep a dismissed dialog alive; it starts out empty, so get()
	 * returns null before any dialog is shown.
	 */
	private WeakReference<DialogFragment> errorDialog = new WeakReference<DialogFragment>(null);
	/**
	 * Set when the no-connection dialog is shown and cleared by its dismiss listener; it blocks a
	 * second copy while one is up.
	 */
	private boolean errorDialogShown;
	/**
	 * Time in milliseconds of the last no-connection dialog, used for the 10 second gap in
	 * showErrorDialogNoConnection.
	 */
	private long errorDialogShownLastTime = 0;

	/**
	 * Prevents stacking several Play Services error dialogs; reset by the dialog's dismiss
	 * listener.
	 */
	private boolean playServicesDialogShown;
	private WeakReference<Dialog> playServicesDialog;

	/**
	 * Radar mode gets no arguments at all, which onVCreate handles through its null check on
	 * getArguments.
	 */
	public static WsiRadarFragment instance(boolean isTraffic){
		WsiRadarFragment fragment = new WsiRadarFragment();
		if (isTraffic){
			Bundle args = new Bundle();
			args.putBoolean(ARG_IS_TRAFFIC, true);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Parsing is done by WsiRadarParameters; a malformed query throws and leaves the previous
	 * initParameters in place.
	 */
	public void setUriQuery(String uriQuery) throws WsiRadarParameters.WsiRadarParametersException {
		initParameters = new WsiRadarParameters(uriQuery);
	}

	@Override
	public void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		// Restoring first lets a recreated fragment get initParameters back from the Bundle even
		// though setUriQuery is not called again.
		onRestoreInstanceState(savedInstanceState);

		locationDialogHandler = new LocationDialogHandler();

		networkConnected = VerveUtils.checkForNetworkConnectivity(getActivity().getApplicationContext());

		if (getArguments() != null){
			isTraffic = getArguments().getBoolean(ARG_IS_TRAFFIC);
		}
	}

	@Override
	public void onNetworkStatusChanged(boolean isNetworkConnected) {
		super.onNetworkStatusChanged(isNetworkConnected);
		networkConnected = isNetworkConnected;
	}

	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.wsi_radar_fragment, container, false);

		relativeLayoutRoot = (RelativeLayout) contentView.findViewById(R.id.rootView);

		initializeMap(savedInstanceState, contentView);

		return contentView;
	}

	@Override
	public void onVStart() {
		super.onVStart();

		// onVDestroyView nulls mapView but keeps contentView, so a restart on the same layout
		// builds the map again here with no saved state.
		if (mapView == null && contentView != null) {
			initializeMap(null, contentView);
		}

		if (mapView != null) {
			// Exceptions from the map view's lifecycle calls are caught and ignored here and in
			// the other lifecycle methods, so the fragment's own steps still run.
			try {
				mapView.onStart();
			} catch (Exception e)	{}
			configureUIForCurrentLayer();
			setDefaultZoomLevelIfNecessary();
			// Turning the overlay off first means the following call takes the turn-on branch of
			// enableTrafficOverlay when incidents are enabled, which also re-applies the overlay
			// location.
			if (isTraffic) {
				enableTrafficOverlay(false);
				handleTrafficIncidentsOverlay(mapView.getWSIMap());
			}else{
				// turn off incidents overlay
				enableTrafficOverlay(false);
			}
		}
	}

	/**
	 * Re-applies the stored transparency for the current mode; any exception is caught, and a
	 * warning is logged only when there is an active layer to name.
	 */
	private void fixTransparency() {
		int transparency = SettingsManager.getInstance().getWsiRadarTransparency(isTraffic);
		try {
			mapView.getWSIMap().setActiveRasterLayerTransparency(transparency);
		} catch (Exception e) {
			if (mapView != null && mapView.getWSIMap() != null && mapView.getWSIMap().getActiveRasterLayer() != null) {
				Logger.logWarning("Invalid transparency value:" + transparency
						+ " for layer:"+mapView.getWSIMap().getActiveRasterLayer().getName());
			}
		}
	}

	@Override
	public void onVResume() {
		super.onVResume();

		if (mapView != null) {
			try {
				mapView.onResume();
			} catch (Exception e)	{}
			// Units can change in the settings screen while the fragment is paused, so they are
			// checked again on every resume.
			setLegendUnitsIfNecessary();
		}

		// The location dialog is handled on every resume, whether or not the map exists.
		locationDialogHandler.handleLocation(getActivity());

		// Only a NavigationActivity host provides a breaking-news block; other hosts pass null.
		DisplayBlock visibleBrakingBlock = null;
		if (getActivity() instanceof NavigationActivity) {
			visibleBrakingBlock = ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
		}
		DisplayBlock rootBlock = getDisplayBlock();
		// Reports the block for the current mode, using its XML URL, each time the fragment
		// resumes.
		VerveApplication.getInstance().getCAPI().reportStaticLinking(rootBlock, null, rootBlock.getXmlUrl(), visibleBrakingBlock);

		fixTransparency();
	}

	@Override
	public void onVPause() {
		super.onVPause();
		if (mapView != null) {
			try {
				mapView.onPause();
			} catch (Exception e)	{}
		}

		// The no-connection dialog is dismissed only when the pause comes from an orientation
		// change.
		if (((VerveFragmentActivity)getActivity()).isChangingOrientation()) {
			destroyErrorDialog();
		}
	}

	@Override
	public void onVStop() {
		super.onVStop();
		if (mapView != null) {
			try {
				mapView.onStop();
			} catch (Exception e)	{}
		}
	}

	@Override
	public void onVDestroyView() {
		super.onVDestroyView();

		// The Play Services dialog is held weakly, so it may already be gone; only a dialog that
		// is still showing is dismissed.
		Dialog d = null;
		if (playServicesDialog != null) {
			d = playServicesDialog.get();
		}
		if (d != null && d.isShowing()) {
			d.dismiss();
		}

		if (mapView != null) {
			// The delegate is cleared before onDestroy so that no map callback reaches a fragment
			// that has lost its views.
			mapView.setDelegate(null);
			try{
				mapView.onDestroy();
			} catch (Exception e)	{}
			mapView = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			try {
				mapView.onLowMemory();
			} catch (Exception e)	{}
		}
	}

	@Override
	public void onVSaveInstanceState(Bundle outState) {
		super.onVSaveInstanceState(outState);
		if (mapView != null){
			try {
				// The map view writes its own state into the same Bundle that is later passed to
				// initMap through onVCreateView.
				mapView.onSaveInstanceState(outState);
			} catch (Exception e)	{}
		}
		outState.putBoolean(KEY_IS_DEFAULT_VISIBLE_AREA_SET, isDefaultVisisbleAreaSet);
		// Saved so that onRestoreInstanceState can rebuild the parameters after process or
		// configuration recreation.
		outState.putParcelable("initParameters", initParameters);
	}

	private void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			isDefaultVisisbleAreaSet = state.getBoolean(KEY_IS_DEFAULT_VISIBLE_AREA_SET);
			initParameters = state.getParcelable("initParameters");
		}
	}

	/**
	 * Controls are wired and the error panel hidden only when the map came up; otherwise the
	 * generic error text is shown in the stub.
	 */
	private void initializeMap(Bundle savedInstanceState, View fragmentView) {
		if (initMap(savedInstanceState, fragmentView)) {
			initMapControls(fragmentView);
			hideError(fragmentView);
		} else {
			String msg = getString(R.string.error_999);
			showError(fragmentView, msg);
		}
	}

	/**
	 * Returns true when the map was created and configured, false after a Play Services or state
	 * failure, in which case mapView is null.
	 */
	private boolean initMap(Bundle savedInstanceState, View fragmentView) {
		mapView = (WSIMapView) fragmentView.findViewById(R.id.map_view);
		mapView.setMemberIdAndMapId(initParameters.getMemberId(), initParameters.getMapId());
		mapView.setDelegate(this);

		try {

			// MapView will be null in case of exception
			mapView.onCreate(savedInstanceState);

			WSIMap map = mapView.getWSIMap();

			map.setMapType(WSIMapType.HYBRID);
			// Units setting 0 selects English, any other value metric; traffic mode gets its own
			// setting later in setLegendUnitsIfNecessary.
			map.setMeasurementUnitsSystem(SettingsManager.getInstance().getWsiWeatherUnitsMode()==0
					? MeasurementUnitsSystem.ENGLISH : MeasurementUnitsSystem.METRIC);

			int transparency = SettingsManager.getInstance().getWsiRadarTransparency(isTraffic);
			try {
				// An out-of-range transparency only logs a warning; map setup continues.
				map.setActiveRasterLayerTransparency(transparency);
			} catch (IllegalArgumentException e) {
				if (map != null && map.getActiveRasterLayer() != null) {
					Logger.logWarning("Invalid transparency value:" + transparency
							+ " for layer:"+map.getActiveRasterLayer().getName());
				}
			}

			map.setMyLocationEnabled(true);
			// The built-in location button is hidden; the layout's own my-location button calls
			// centerToMyLocation instead.
			map.getUiSettings().setMyLocationButtonEnabled(false);

			if (mapView.getVisibility() != View.VISIBLE) {
				mapView.setVisibility(View.VISIBLE);
			}

			// Layer choice order is: the saved layer name, then WsiRadarLayerFactory's custom
			// layer, then "Traffic" in traffic mode, then the first available name. For example,
			// with available names ["None", "Radar"] and nothing saved, radar mode picks "Radar";
			// with only ["None"], "None" is kept.
			String selectedLayer = SettingsManager.getInstance().getWsiRadarSelectedMapLayer(isTraffic);

			if (selectedLayer == null) {
				// if we don't have a custom layer, get the first available
				WsiRadarLayer customSelectedLayer = WsiRadarLayerFactory.getCustomSelectedLayer(isTraffic);
				if (customSelectedLayer != null) {
					selectedLayer = customSelectedLayer.getLayerName();
				} else {
					String[] availableLayerNames = getAvailableLayerNamesArray(map);

					// By default show Traffic Layer on Map
					if (isTraffic && WsiRadarLayerFactory.isLayerAvailable("Traffic", availableLayerNames)) {
						selectedLayer = "Traffic";
					}

					// Otherwise use the first available layer, skipping "None"
					if (selectedLayer == null && availableLayerNames.length > 0) {
						selectedLayer = availableLayerNames[0];

						if ("None".equals(selectedLayer) && availableLayerNames.length > 1) {
							selectedLayer = availableLayerNames[1];
						}
					}
				}
			}

			// A name with no matching available layer leaves the map's current active layer
			// unchanged.
			if (!TextUtils.isEmpty(selectedLayer)) {
				// activate the available layer instance with the selected name
				Iterator<WSIMapRasterLayer> iterator = map.getAvailableRasterLayers().iterator();
				WSIMapRasterLayer l;
				while (iterator.hasNext()) {
					l = iterator.next();
					if (l.getName().equals(selectedLayer)) {
							map.setActiveRasterLayer(l);
							break;
					}
				}
			}

			return true;

		} catch (final GooglePlayServicesNotAvailableException e) {
			// The error code drives the Play Services dialog; the map view is then hidden and
			// dropped, so every later lifecycle call skips it.
			handleGooglePlayServicesError(e.errorCode);

			mapView.setDelegate(null);
			mapView.setVisibility(View.GONE);
			mapView = null;
			return false;
		} catch (IllegalStateException | NullPointerException e ) {
			e.printStackTrace();

			if (mapView != null) {
				mapView.setDelegate(null);
				mapView.setVisibility(View.GONE);
			}
			mapView = null;

			return false;
		}
	}

	private void initMapControls(View fragmentView) {
		ViewGroup zoomControlLayout = (ViewGroup) fragmentView.findViewById(R.id.zoom_controls);
		// Zoom buttons are added only on devices without multitouch, where pinch zoom is not
		// available.
		if (VerveApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			zoomControlLayout.setVisibility(View.GONE);
		}else{
			zoomControlLayout.setVisibility(View.VISIBLE);
            zoomControlLayout.addView(mapView.getZoomControls());
		}

		ImageButton button1 = (ImageButton) fragmentView.findViewById(R.id.button_settings);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});

		ImageButton button2 = (ImageButton) fragmentView.findViewById(R.id.button_my_location);
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				centerToMyLocation();
			}
		});

		animateToggleButton = (ToggleButton) fragmentView.findViewById(R.id.button_animate);
		animateToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle's checked state flips before this runs, so it is unchecked again when
				// starting the loop is refused or fails.
				WSIMap map = mapView.getWSIMap();
				WSIMapRasterLayerDataDisplayMode currentActive = map.getActiveRasterLayerDataDisplayMode();
				if (currentActive == WSIMapRasterLayerDataDisplayMode.STATIC) {

					if (!networkConnected) {
						showErrorDialogNoConnection();
						animateToggleButton.setChecked(false);
					}else{
						try {
							// Starting a loop can throw, for example when frames cannot be
							// fetched; that is reported as a connection error.
							map.setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode.LOOPING);
						}catch (Exception e) {
							showErrorDialogNoConnection();
							animateToggleButton.setChecked(false);
						}
					}

				} else {
					map.setActiveRasterLayerDataDisplayMode(WSIMapRasterLayerDataDisplayMode.STATIC);
				}
			}
		});

		// Cached for configureUIForCurrentLayer and the frame callback, which write to them
		// without null checks.
		currentLayerText = (TextView) fragmentView.findViewById(R.id.current_layer_text);
		currentLayerTime = (TextView) fragmentView.findViewById(R.id.current_layer_time);
		currentLayerLegend = (ImageView) fragmentView.findViewById(R.id.current_layer_legend);
	}

	/**
	 * A ViewStub can be inflated only once and is then removed from the tree, so later calls find
	 * no stub and leave the first message in place.
	 */
	private void showError(View view, String text) {
		if (view != null) {
			ViewStub stub = (ViewStub) view.findViewById(R.id.stub_error);
			if (stub != null){
				View container = stub.inflate().findViewById(R.id.wsiradar_error_container);
				container.setVisibility(View.VISIBLE);
				TextView tv = (TextView) container.findViewById(R.id.wsiradar_text_error);
				tv.setText(text);
			}
		}
	}

	/**
	 * The container exists only after showError has inflated the stub; before that there is
	 * nothing to hide.
	 */
	private void hideError(View view) {
		View container = view.findViewById(R.id.wsiradar_error_container);
		if (container != null){
			container.setVisibility(View.GONE);
		}
	}

	private void centerToMyLocation() {
		WSIMap map = mapView.getWSIMap();
		// getMyLocation may be null until a fix is known, in which case the camera stays where it
		// is.
		Location loc = map.getMyLocation();
		if (loc != null) {
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
		}
	}

	private void openSettings() {
		WSIMap map = mapView.getWSIMap();
		if (map != null) {
			// The settings screen receives the names of the available layers, the active layer
			// name (null if none) and the current transparency, so it opens on the map's real
			// state.
			String[] availableLayerNames = getAvailableLayerNamesArray(map);
			WSIMapRasterLayer activeLayer = map.getActiveRasterLayer();
			String activeLayerName = activeLayer != null ? activeLayer.getName() : null;
			int currentTransparency = map.getActiveRasterLayerTransparency();

			startActivityForResult(WsiRadarSettingsActivity.createIntent(getActivity(), availableLayerNames,
						activeLayerName, currentTransparency, isTraffic), REQUEST_CODE_SETTINGS);
		}
	}

	@Override
	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is passed to the location handler first, including results for
		// other request codes.
		locationDialogHandler.handleActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SETTINGS && resultCode == Activity.RESULT_OK) {
			WSIMap map = mapView.getWSIMap();
			if (map != null) {
				// A missing "active_layer_name" extra keeps the current layer; an unknown name
				// does the same, since no layer matches.
				String selectedLayerName = data.getStringExtra("active_layer_name");
				if (selectedLayerName != null) {
					Iterator<WSIMapRasterLayer> iterator = map.getAvailableRasterLayers().iterator();
					WSIMapRasterLayer l;
					while (iterator.hasNext()) {
						l = iterator.next();
						if (l.getName().equals(selectedLayerName)) {
								map.setActiveRasterLayer(l);
								break;
						}
					}
				}
				int transparency = data.getIntExtra("transparency", DEFAULT_MAP_TRANSPARENCY);
				try {
					// The new transparency is saved only if the map accepts it, so an invalid
					// value never reaches the stored settings.
					map.setActiveRasterLayerTransparency(transparency);
					SettingsManager.getInstance().setWsiRadarTransparency(transparency, isTraffic);
				} catch (Exception e) {
					if (map != null && map.getActiveRasterLayer() != null) {
						Logger.logWarning("Invalid transparency value:" + transparency
								+ " for layer:"+map.getActiveRasterLayer().getName());
					}
				}
				if (isTraffic) {
					handleTrafficIncidentsOverlay(map);
				}
				// Invalidating the raster layer after changing layer and transparency, then
				// refreshing the labels, makes the map and UI show the new choice.
				map.invalidateRasterLayer();
				configureUIForCurrentLayer();
			}
		}
	}

	/**
	 * The map argument is not read; enableTrafficOverlay looks up the overlay itself.
	 */
	private void handleTrafficIncidentsOverlay(WSIMap map) {
		boolean enable = SettingsManager.getInstance().isWsiTrafficIncidentsEnabled();
		enableTrafficOverlay(enable);
	}

	private void setLegendUnitsIfNecessary() {
		WSIMap map = mapView.getWSIMap();
		// Weather units are the default; in traffic mode the traffic units setting replaces them,
		// both with 0 meaning English.
		MeasurementUnitsSystem units = SettingsManager.getInstance().getWsiWeatherUnitsMode() == 0
				? MeasurementUnitsSystem.ENGLISH : MeasurementUnitsSystem.METRIC;
		if (isTraffic) {
			units = SettingsManager.getInstance().getWsiTrafficUnitsMode() == 0
					? MeasurementUnitsSystem.ENGLISH : MeasurementUnitsSystem.METRIC;
		}

		// The labels are refreshed only when the units really change, because the legend depends
		// on the unit system.
		if (map.getMeasurementUnitsSystem() != units){
			map.setMeasurementUnitsSystem(units);
			configureUIForCurrentLayer();
		}
	}

	private void configureUIForCurrentLayer() {
		WSIMap map = mapView.getWSIMap();
		// With no active layer the labels fall back to default text and the legend is hidden.
		WSIMapRasterLayer layer = map.getActiveRasterLayer();
		if (layer != null) {

			// Layers without future data are shown in past mode
			if (!layer.supportsTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.FUTURE)){
				// The PAST fallback is set for every layer without FUTURE support, each time the
				// UI is refreshed.
				mapView.getWSIMap().setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.PAST);
			}

			// The shown name comes from WsiRadarLayerFactory for the mode, not from the raw layer
			// name.
			currentLayerText.setText(WsiRadarLayerFactory.create(layer.getName(), isTraffic).getDisplayName());

			boolean legendEnabled =  SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic);

			if (layer.hasLegend() && legendEnabled) {
				currentLayerLegend.setVisibility(View.VISIBLE);
				currentLayerLegend.setImageResource(layer.getLegendResId());
			} else {
				currentLayerLegend.setVisibility(View.GONE);
			}
		} else {
			currentLayerText.setText(R.string.wsi_current_layer_default_text);
			currentLayerTime.setText(R.string.wsi_current_layer_time_undefined);
			currentLayerLegend.setVisibility(View.GONE);
		}

		// Keeps the animate toggle in step with the map's real data display mode after any layer
		// or mode change.
		animateToggleButton.setChecked(map.getActiveRasterLayerDataDisplayMode() == WSIMapRasterLayerDataDisplayMode.LOOPING ? true : false);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setDefaultZoomLevelIfNecessary() {
		// Waits for a layout pass in which the map has a non-zero size, since the zoom depends on
		// its width.
		if (!isDefaultVisisbleAreaSet && mapView != null) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (mapView != null) {
						int mapWidth = mapView.getWidth();
						int mapHeight = mapView.getHeight();
						if (mapWidth > 0 && mapHeight > 0) {
							DisplayMetrics metrics = getResources().getDisplayMetrics();

							// use the smaller map dimension
							if (mapWidth >= mapHeight) {
								mapWidth = mapHeight;
							}

							// Pixels are converted to density-independent units; for example 1080
							// px at density 3.0 gives 360.
							float width = (float)mapWidth/metrics.density;
							// Radius is multiplied by 1000 before being passed as meters, so it is
							// taken to be in kilometres.
							float zoomLevel = getZoomForMetersWide(initParameters.getRadius()*1000, width, initParameters.getLatitude());
							WSIMap map = mapView.getWSIMap();
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(initParameters.getLatitude(),
									initParameters.getLongitude()), zoomLevel);
							map.animateCamera(cameraUpdate);
							// The flag is set and the listener removed after the first successful
							// zoom, so later layouts do not move the camera again.
							isDefaultVisisbleAreaSet = true;
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Returns log2(40075004 * mapWidth * cos(latitude) / (desiredMeters * 256)). For example, 360
	 * wide, latitude 0 and 50000 meters gives an argument of about 1127 and a zoom of about 10.14;
	 * at latitude 60 the cosine halves it, giving about 9.14.
	 */
	private float getZoomForMetersWide( double desiredMeters, double mapWidth, double latitude) {
		double latitudinalAdjustment = Math.cos(Math.PI * latitude / 180.0);
		double arg = 40075004 * mapWidth * latitudinalAdjustment / (desiredMeters * 256);
		return (float) (Math.log(arg) / Math.log(2));
	}

	@Override
	public void onActiveRasterLayerTilesFrameChanged(int index, int orderingCollectionSize, long timestamp) {
		// A timestamp of 0 is shown as the undefined-time text instead of being formatted as a
		// date.
		if (timestamp == 0) {
			currentLayerTime.setText(getString(R.string.wsi_current_layer_time_undefined));
		}else{
			currentLayerTime.setText(LAYER_TIME_FORMAT.format(new Date(timestamp)));
		}
	}

	@Override
	public void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode dataDisplayMode) {
	}

	@Override
	public void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode timeDisplayMode) {
	}

	@Override
	public void onActiveRasterLayerTilesUpdateFailed() {
		// Tile failures share the throttled no-connection dialog with the animate button.
		showErrorDialogNoConnection();
	}

	@Override
	public void onGeoOverlayUpdated(WSIMapGeoOverlay geoOverlay) {
		// A success for any overlay removes a pending failure dialog, but only while the fragment
		// is visible.
		if (!isHidden()) {
			hideGeoDataUpdatedFailedDialog();
		}
	}

	@Override
	public void onGeoOverlayUpdateFailed(WSIMapGeoOverlay geoOverlay) {
		// Only failures of the traffic incidents overlay while it is turned on raise the retry
		// dialog.
		if (TRAFFIC_INCIDENTS.equals(geoOverlay.getName()) && geoOverlay.isTurnedOn()) {
			showGeoDataUpdatedFaildedDialog();
		}
	}

	@Override
	public boolean onShowGeoCalloutView(View view) {
		return false;
	}

	@Override
	public void onDismissGeoCalloutView() {
		//empty
	}

	private void handleGooglePlayServicesError(int resultCode) {
		// A result code of 0 is success in Play Services, so no dialog is needed; the request code
		// -1 means no activity result is expected.
		if (resultCode !=  0 && !playServicesDialogShown) {
			Dialog d = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), -1);
			playServicesDialog = new WeakReference<Dialog>(d);
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					playServicesDialogShown = false;
				}
			});
			d.show();
			playServicesDialogShown = true;
		}
	}

	private void showErrorDialogNoConnection() {
		if (!errorDialogShown) {
			final long now = System.currentTimeMillis();
			// Dialogs are at least 10 seconds apart: shown at time t and dismissed at t+3s, a
			// failure at t+5s is skipped because 5000 is less than 10000.
			if ((now - errorDialogShownLastTime) >= 10000) {
				WsiErrorDialog dialog = WsiErrorDialog.newInstance(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						errorDialogShown = false;
					}
				});
				errorDialog = new WeakReference<DialogFragment>(dialog);
				dialog.show(getFragmentManager(), null);
				errorDialogShown = true;
				// The time is taken again after show(), so the 10 second gap is measured from when
				// the dialog went up.
				errorDialogShownLastTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Dismisses only a dialog this fragment believes is showing and that the weak reference still
	 * holds.
	 */
	private void destroyErrorDialog() {
		if (errorDialogShown) {
			DialogFragment dialog = errorDialog.get();
			if (dialog != null){
				dialog.dismiss();
			}
		}
	}

	/**
	 * Picks the traffic or radar block for the mode; onVResume passes it to reportStaticLinking.
	 */
	protected DisplayBlock getDisplayBlock() {
		return isTraffic ? VerveApplication.getInstance().getCAPI().getWsiTrafficBlock() : VerveApplication.getInstance().getCAPI().getWsiRadarBlock();
	}

	private void enableTrafficOverlay(boolean enable) {
		WSIMapGeoOverlay trafficOverlay = null;
		// Uses the first non-category overlay named "Traffic Incidents"; if none exists the
		// overlay state is left alone, but transparency is still re-applied.
		List<WSIMapGeoOverlay> geoOverlayes = mapView.getWSIMap().getAvailableGeoOverlays();
		for (WSIMapGeoOverlay wsiMapGeoOverlay : geoOverlayes) {
			if (!wsiMapGeoOverlay.isCategoryBased() && TRAFFIC_INCIDENTS.equals(wsiMapGeoOverlay.getName())) {
				trafficOverlay = wsiMapGeoOverlay;
				break;
			}
		}
		if (trafficOverlay != null) {
			// The overlay is toggled only when its state differs, and its location is set only
			// when it is being turned on.
			if (enable && !trafficOverlay.isTurnedOn()) {
				trafficOverlay.turnOnOverlay();
				handleGeoOverlayLocation(trafficOverlay);
			} else if (!enable && trafficOverlay.isTurnedOn()) {
				trafficOverlay.turnOffOverlay();
			}
		}
		// Transparency is re-applied after each overlay change, whatever the outcome of the
		// lookup.
		fixTransparency();
	}

	private void handleGeoOverlayLocation(WSIMapGeoOverlay geoOverlay) {
		// Overlays that do not support a location keep their own area; the others are placed at
		// the initParameters centre and radius.
		if (geoOverlay.hasLocation()) {
			geoOverlay.setLocation(
					new LatLng(
							initParameters.getLatitude(),
							initParameters.getLongitude()),
							initParameters.getRadius()
					);
		}
	}

	/**
	 * Returns names in the map's order, giving an empty array when no layers are available.
	 */
	private String[] getAvailableLayerNamesArray(WSIMap map) {
		List<WSIMapRasterLayer> availableLayers = map.getAvailableRasterLayers();
		String[] availableLayerNames = new String[availableLayers.size()];
		for (int i=0; i < availableLayers.size(); i++) {
			availableLayerNames[i] = availableLayers.get(i).getName();
		}
		return availableLayerNames;
	}

	/**
	 * Any dialog already under the same tag is dismissed first, so at most one is shown per tag.
	 */
	private void showDialog(String tag, DialogFragment dialog) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			((DialogFragment)prev).dismiss();
		}
		ft.addToBackStack(null);
		// Create and show the dialog.
		dialog.show(ft, tag);
		// Running pending transactions at once makes the new dialog findable by tag right away, so
		// an immediate hideDialog can remove it.
		getFragmentManager().executePendingTransactions();
	}

	/**
	 * Does nothing when no fragment holds the tag, for example when the failure dialog was never
	 * shown.
	 */
	private void hideDialog(String tag) {
		Fragment prev = getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			((DialogFragment)prev).dismiss();
			getFragmentManager().executePendingTransactions();
		}
	}

	private void showGeoDataUpdatedFaildedDialog() {
		GeoDataUpdateFailedDialogFragment geoDataUpdateFailedDialogFragment = new GeoDataUpdateFailedDialogFragment();
		// The retry listener is passed by setter rather than through arguments, so the dialog
		// holds it only while this instance is alive.
		geoDataUpdateFailedDialogFragment.setRequiredComponents(mGeoDataUpdateFailedDialogOnPositiveBtnClickListener);
		showDialog(GEO_DATA_UPDATE_FAILED_DIALOG_FRAGMENT_TAG, geoDataUpdateFailedDialogFragment);
	}

	private void hideGeoDataUpdatedFailedDialog() {
		hideDialog(GEO_DATA_UPDATE_FAILED_DIALOG_FRAGMENT_TAG);
	}

	/**
	 * Retry invalidates the map's geo overlays; a later success or failure callback then hides or
	 * shows the dialog again.
	 */
	private final DialogInterface.OnClickListener mGeoDataUpdateFailedDialogOnPositiveBtnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			mapView.getWSIMap().invalidateGeoOverlays();
		}
	};

	/**
	 * Static nested class, so the system can recreate it without an outer instance; a recreated
	 * copy has no listener until setRequiredComponents is called again.
	 */
	public static class GeoDataUpdateFailedDialogFragment extends DialogFragment {

		private DialogInterface.OnClickListener mGeoDataUpdateFailedDialogOnPositiveBtnClickListener;

		public void setRequiredComponents(final DialogInterface.OnClickListener geoDataUpdateFailedDialogOnPositiveBtnClickListener) {
			this.mGeoDataUpdateFailedDialogOnPositiveBtnClickListener = geoDataUpdateFailedDialogOnPositiveBtnClickListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.wsi_traffic_incidents_overlay_error);
			// A null listener on the positive button still lets the dialog close when it is
			// pressed.
			builder.setPositiveButton(R.string.button_retry, mGeoDataUpdateFailedDialogOnPositiveBtnClickListener);
			builder.setNegativeButton(R.string.button_cancel, null);

			return builder.create();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Clearing the listener drops its reference to the outer fragment once the dialog view
			// is gone.
			this.mGeoDataUpdateFailedDialogOnPositiveBtnClickListener = null;
		}
	}

	/**
	 * Shifts the map content down by the given top padding; before the view exists the call has no
	 * effect.
	 */
	public void setScrollableOffset(final int offset) {
		if (relativeLayoutRoot != null) {
			relativeLayoutRoot.setPadding(0, offset, 0, 0);
		}
	}
}
