package com.garrotor.droid.journalcourier.v2.wsiweather;

import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.ArrayList;
import java.util.List;

/*
 * Custom layering is configured through a CAPI UserPreference.
 * Users can override the layers with their own layer data.
 *
 */
public class WsiRadarLayerFactory {
	/**
	 * The preference value is a comma-separated list of "layerName:displayName:select" entries,
	 * with whitespace around separators ignored; only the first part is required.
	 */
	private static final String WSI_RADAR_CUSTOM_LAYER_KEY = "wsi_layers";
	private static final String WSI_TRAFFIC_CUSTOM_LAYER_KEY = "wsitraffic_layers";
	/**
	 * This whitelist filters layers only when no custom entry matches an available layer.
	 */
	private static String [] trafficLayers = {"Road Weather", "Traffic", "Traffic And Radar", "Traffic And Road Weather"};

	/* this is main create method and it uses custom layers. this is only for wsi
	 * layerName is WSI name of the layer not the display name
	 */
	public static WsiRadarLayer create(String layerName, boolean isTraffic)
	{
		// The first entry whose name matches exactly wins. An empty or missing display name falls
		// back to the layer name.
		String[] customLayers = getCustomLayerTriplets(isTraffic);

		if (customLayers != null) {
			for (String customLayer : customLayers) {
				String parts[] = customLayer.split("\\s*:\\s*");
				if (layerName.equals(parts[0])) {
					String displayName = parts.length < 2 || parts[1].length() <= 0
							? parts[0]
							: parts[1];
					return new WsiRadarLayer(layerName, displayName);
				}
			}
		}

		// if it is not in the Custom List we will return the layerName as the display name and call it a day.
		return new WsiRadarLayer(layerName, layerName);
	}
	
	/* returns the wsi layer indexed as select. this is a custom config thing */
	public static WsiRadarLayer getCustomSelectedLayer(boolean isTraffic)
	{			
		String[] customLayers = getCustomLayerTriplets(isTraffic);

		if (customLayers != null) {
			for (String customLayer : customLayers) {
				String parts[] = customLayer.split("\\s*:\\s*");
				// Only entries with all three parts qualify, and "select" is matched
				// case-insensitively. The first such entry wins; null means none is marked.
				if (parts.length >= 3 && parts[2].toLowerCase().trim().equals("select"))
				{
					String layerName = parts[0];
					String displayName = parts[1].length() > 0 ? parts[1] : parts[0];
					return new WsiRadarLayer(layerName, displayName);
				}
			}
		}

		return null;
	}
	
	
	/* this gets a list for wsi layers. (allowing to disagree with the main layer logic, so we can use custom logic to disregard specific wsi layers) */
	public static List<WsiRadarLayer> getCustomList(String [] allAvailableLayerNames, boolean isTraffic)
	{
		// Custom entries keep their preference order and are kept only if the server lists them;
		// duplicates are not removed. They bypass the traffic whitelist.
		List<WsiRadarLayer> layerInfos = new ArrayList<WsiRadarLayer>();

		String[] customLayers = getCustomLayerTriplets(isTraffic);
		if (customLayers != null) {
			for (String customLayer : customLayers) {
				// lets go through the custom layers, set the display name if missing
				String parts[] = customLayer.split("\\s*:\\s*");
				String layerName = parts[0];
				String displayName = parts.length >= 2 && parts[1].length() > 0 ? parts[1] : parts[0];
				// lets quickly check the list to see if this layer is available
				if (isLayerAvailable(layerName, allAvailableLayerNames)) {
					layerInfos.add(new WsiRadarLayer(layerName, displayName));
				}
			}
		}

		// Falls back to every available layer, limited to the traffic whitelist in traffic mode.
		if (layerInfos.size() == 0) {
			for (String name : allAvailableLayerNames) {
				if (addLayer(name, isTraffic))
				{
					layerInfos.add(new WsiRadarLayer(name, name));
				}
			}
		}

		return layerInfos;
	}

    /**
     * Reads the custom layer overrides from the CAPI user preferences.
     * 
     * @return String[] of custom layer overrides, or null if none are set.
     */
	private static String[] getCustomLayerTriplets(boolean isTraffic) {
                // Returns null when there are no user preferences or the value is empty. Otherwise
                // the value is split on commas, with the whitespace around them dropped.
                String[] layers = null;
                UserPreferences prefs_user = VerveApplication.getInstance().getCAPI().getUserPreferences();
                if (prefs_user != null) {
                    String str = prefs_user.getValue(isTraffic
                                    ? WSI_TRAFFIC_CUSTOM_LAYER_KEY
                                    : WSI_RADAR_CUSTOM_LAYER_KEY, null);
                    if (str != null && str.length() != 0) {
                            layers = str.split("\\s*,\\s*");
                    }
                }
                return layers;
	}
	
	/* returns true if the layer should be added; for traffic only the known traffic layers are added.
	 * */
	private static boolean addLayer(String layer, boolean isTraffic)
	{
		// for traffic lets just hard code to not add some incompatible radar layers
		if (isTraffic)
		{
			int len = trafficLayers.length;
			for (int i=0; i<len; i++)
			{
				String lname = trafficLayers[i];
				// The match is exact and case-sensitive.
				if (lname.equals(layer)) return true;
			}	
			return false;
		}		
		return true;
	}

	/**
	 * A null name or a null list counts as not available. The comparison is case-sensitive.
	 */
	public static boolean isLayerAvailable(String layerName, String[] allAvailableLayerNames) {
		if (layerName != null && allAvailableLayerNames != null) {
			for(String name : allAvailableLayerNames) {
				if(layerName.equals(name))
				{
					return true;
				}
			}
		}
		return false;
	}

}
