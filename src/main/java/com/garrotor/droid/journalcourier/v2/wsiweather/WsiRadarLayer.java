/*
 * Pairs a radar layer's service name with its display name and finds the layer's drawable icon by
 * a naming convention.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.content.Context;

import com.garrotor.droid.journalcourier.v2.VerveApplication;

public class WsiRadarLayer {

	private String layerName = null;
	private String displayName = null;

	public WsiRadarLayer(String layerName, String displayName)
	{
		this.layerName = layerName;
		this.displayName = displayName;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Lowercases the layer name after "wsi_ic_", keeps letters and digits and turns other runs
	 * into one underscore: "Traffic And Radar" gives wsi_ic_traffic_and_radar. Returns 0 for a
	 * null or empty name or when no such drawable exists.
	 */
	public int getDisplayIconResId() {
		int resId = 0;

		if (layerName != null && layerName.length() != 0)
		{
			String lower = layerName.toLowerCase();

			/* gives file name from the layer name */
			StringBuilder builder = new StringBuilder(lower.length() + 7);

			builder.append("wsi_ic_");

			for (int i = 0; i < lower.length(); i++) {
				char c = lower.charAt(i);

				if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') {
					builder.append(c);
				}
				else if (builder.charAt(builder.length() - 1) != '_' && i < lower.length() - 1) {
					builder.append('_');
				}
			}

			Context context = VerveApplication.getInstance().getApplicationContext();

			resId = context.getResources().getIdentifier(builder.toString(), "drawable", context.getPackageName());
		}

		return resId;
	}
}
