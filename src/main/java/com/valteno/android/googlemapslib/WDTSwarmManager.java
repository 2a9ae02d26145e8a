/*
 * Process-wide entry point that owns the map, the overlay listener and a weak reference to the
 * hosting context, and builds WDTSwarmOverlay instances for base layers, overlay groups and alert
 * types. One of setMapView, setMapFragment or setSupportMapFragment must run first: it stores the
 * map and context and loads the layer lists that every factory method checks. setAuthentication
 * supplies the token that getHost and getAuthorization need; without it both return null.
 * FrameBuilder and FrameTimesTask read the context and host from this singleton.
 */
package com.valteno.android.googlemapslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.garrotor.droid.journalcourier.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi") 
public class WDTSwarmManager {
	
	private static WDTSwarmManager instance;
	
	public static final String GROUP_NONE = "overlaynone";
	public static final String GROUP_STORMS = "stormandtornadoes";
	public static final String GROUP_WIND = "wind";
	public static final String GROUP_FOG = "fog";
	public static final String GROUP_FREEZING = "freezing";
	public static final String GROUP_FIRE = "fire";
	public static final String GROUP_WINTER = "winter";
	public static final String GROUP_HURRICANE = "hurricaneandtropical";
	public static final String GROUP_FLOOD = "flood";
	public static final String GROUP_ICE = "ice";
	public static final String GROUP_SNOW = "snow";
	public static final String GROUP_HURRICANETRACKS = "hurricanetracks";
	
	public static final String BASELAYER_SATELLITE = "irsatellitegrid";
	public static final String BASELAYER_RADAR = "lowaltradarcontours";
	
	private ArrayList<String> baseLayers;
	private ArrayList<String> groupIds;
	private String authToken;
	
	private GoogleMap baseMap;
	private WDTSwarmOverlayListener overlayListener;
	
	/**
	 * Weak so the manager does not keep an activity alive; get() can return null once it is
	 * collected, which several methods below check before using resources.
	 */
	private WeakReference<Context> contextRef;
	
	private WDTSwarmManager() {
		
	}
	
	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public synchronized static WDTSwarmManager getInstance() {
		
		if (instance == null) {
			instance = new WDTSwarmManager();
		}
		return instance;
	}
	
	private void loadLayerLists() {
		
		// Base layers are fixed in code; group ids come from the overlayGroups array resource.
		String[] baseLayersStatic = { BASELAYER_RADAR, BASELAYER_SATELLITE, "globalirgrid" };
		baseLayers = new ArrayList<String>(Arrays.asList(baseLayersStatic));
		
		String[] groupsStatic = loadArrayResource("overlayGroups");
		groupIds = new ArrayList<String>(Arrays.asList(groupsStatic));
	}
	
	final Context getContext() {
		
		return contextRef.get();
	}
	
	/**
	 * Produces "<app label> <version name>, <library label> 1.0 (<model> - Android <release>, SDK
	 * <level>)"; returns an empty string if the context is gone or the package lookup fails.
	 */
	final String getVersionInfo() {
		
		Context context = contextRef.get();
		if (context != null) {
			
			try {
				
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				
				String appName = manager.getApplicationLabel(info.applicationInfo).toString();
				String appBuild = info.versionName;
				
				String libBuild = "1.0";
				
				String deviceInfo = String.format("(%s - Android %s, SDK %s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
				
				return String.format("%s %s, WDTMaps %s %s", appName, appBuild, libBuild, deviceInfo);
			}
			catch (PackageManager.NameNotFoundException e) { }
		}
		
		return "";
	}
	
	final String getHost() {
		
		String host = null;
		
		if (authToken != null) {
        	
        	host = getContext().getString(R.string.wdt_swarm_host);
        }
		
		return host;
	}
	
	/**
	 * Builds an HTTP Basic credential: Base64 of "<package name>:<token>" without line breaks, or
	 * null when there is no token or no context.
	 */
	final String getAuthorization() {
		
		String basicAuth = null;
		if (authToken != null) {
			
			Context context = contextRef.get();
			if (context != null) {
				
				String package_name = context.getPackageName();
				String auth_string = String.format("%s:%s", package_name, authToken);
				basicAuth = Base64.encodeToString(auth_string.getBytes(), Base64.NO_WRAP);
			}
		}
		
		return basicAuth;
	}
	
	private String[] loadArrayResource(String name) {

		Context context = contextRef.get();
		if (context == null) {
			return null;
		}
		
		Resources res = context.getResources();
		// getIdentifier looks the array up by name in the app's own package.
		return res.getStringArray(res.getIdentifier(name, "array", context.getPackageName()));
	}
	
	//////// MapView //////////////////////////////////////////////////////////////////////
	
	public void setMapView(MapView inMapView, WDTSwarmOverlayListener inListener) {
		
		// Each of the three setters stores the map and listener, keeps the context weakly and
		// loads the layer lists; calling another replaces them.
		baseMap = inMapView.getMap();
		overlayListener = inListener;
		
		Context context = inMapView.getContext();
		contextRef = new WeakReference<Context>(context);
		loadLayerLists();
	}
	
	//////// MapFragment //////////////////////////////////////////////////////////////////////
	
	public void setMapFragment(MapFragment inMapFragment, WDTSwarmOverlayListener inListener) {
		
		baseMap = inMapFragment.getMap();
		overlayListener = inListener;
		
		Activity activity = inMapFragment.getActivity();
		contextRef = new WeakReference<Context>(activity);
		loadLayerLists();
	}
	
	//////// SupportMapFragment //////////////////////////////////////////////////////////////////////
	
	public void setSupportMapFragment(SupportMapFragment inMapFragment, WDTSwarmOverlayListener inListener) {
		
		baseMap = inMapFragment.getMap();
		overlayListener = inListener;
		
		FragmentActivity activity = inMapFragment.getActivity();
		contextRef = new WeakReference<Context>(activity);
		loadLayerLists();
	}
	
	public void setAuthentication(String inToken) {
		
		authToken = inToken;
	}
	
	public ArrayList<String> baseLayers() {
		
		return baseLayers;
	}
	
	public ArrayList<String> groupIds() {
		
		return groupIds;
	}
	
	public WDTSwarmOverlay overlayForRadar() {
		
		return overlayForLayer(BASELAYER_RADAR);
	}
	
	public WDTSwarmOverlay overlayForSatellite() {
		
		return overlayForLayer(BASELAYER_SATELLITE);
	}
	
	private WDTSwarmOverlay overlayForLayer(String inLayer) {
		
		// Returns null unless a map is set and the layer is one of the base layers; the layer name
		// doubles as the params string, with no style.
		if (baseMap != null && baseLayers.contains(inLayer)) {
			
			WDTSwarmOverlay overlay = new WDTSwarmOverlay(baseMap, overlayListener);
			overlay.updateOverlayParams(inLayer, inLayer, null);
			
			return overlay;
		}
		
		return null;
	}
	
	public WDTSwarmOverlay overlayForGroup(String inGroup) {
		
		return overlayForGroup(inGroup, null);
	}
	
	public WDTSwarmOverlay overlayForGroup(String inGroup, String inBaseLayer) {
		
		// Without an explicit base layer the first entry, the radar layer, is used.
		String baseLayer = (inBaseLayer != null) ? inBaseLayer : baseLayers.get(0);
		
		if (!baseLayers.contains(baseLayer)) {
			return null;
		}
		
		HashMap<String, String> params = null;
		Context context = contextRef.get();
		
		if (context != null) {
			
			Resources res = context.getResources();
			// getIdentifier returns 0 for an unknown group, which leaves groupArray null and the
			// layer name equal to the base layer.
			int groupId = res.getIdentifier(inGroup, "array", context.getPackageName());
			String[] groupArray = (groupId != 0) ? res.getStringArray(groupId) : null;
			
			String layerName;
			if (groupArray != null && groupArray.length > 0) {
				
				// The group's first item is a format string filled with the base layer: an item
				// "%s,x" with base layer "b" gives "b,x".
				layerName = String.format(groupArray[0], baseLayer);
			}
			else {
				layerName = baseLayer;
			}
			
			params = new HashMap<String, String>();
			
			params.put("baseLayer", baseLayer);
			params.put("layerName", layerName);
			
			if (groupArray != null && groupArray.length > 1) {
				
				// An optional second item is the style; without it the style stays null.
				params.put("layerStyle", groupArray[1]);
			}
		}
		
		WDTSwarmOverlay overlay;
		if (params != null) {
			
			String mBaseLayer = params.get("baseLayer");
			String layerName = params.get("layerName");
			String layerStyle = params.get("layerStyle");
			
			overlay = new WDTSwarmOverlay(baseMap, overlayListener);
			overlay.updateOverlayParams(mBaseLayer, layerName, layerStyle);
		}
		else {
			
			// If the context is gone, the overlay falls back to the plain base layer.
			overlay = overlayForLayer(baseLayer);
		}
		
		return overlay;
	}
	
	public WDTSwarmOverlay overlayForType(String inId, String inBaseLayer) {
		
		WDTSwarmOverlay overlay = null;
		
		// Unknown base layers yield null.
		if (baseLayers.contains(inBaseLayer)) {
			
			Context context = contextRef.get();
			
			String layerName;
			String layerStyle;
			
			if (context != null && inId != null) {
				
				String[] mapAlerts = loadArrayResource("mapAlerts");
				List<String> mapAlertsList = Arrays.asList(mapAlerts);
				
				// An id listed in the mapAlerts resource is drawn as three layers, the alert, the
				// base layer and the alert again, each with its own style: id "flood" over base
				// "irsatellitegrid" gives "flood,irsatellitegrid,flood".
				if (mapAlertsList.contains(inId)) {
					
					layerName = String.format("%s,%s,%s", inId, inBaseLayer, inId);
					layerStyle = "default,default,wapo";
				}
				else {
					
					layerName = inBaseLayer;
					layerStyle = null;
				}
			}
			else {
				
				layerName = inBaseLayer;
				layerStyle = null;
			}
			
			overlay = new WDTSwarmOverlay(baseMap, overlayListener);
			overlay.updateOverlayParams(inBaseLayer, layerName, layerStyle);
		}
		
		return overlay;
	}
}
