/*
 * Supplies the earthquake callout's title string and content layout for a list of earthquake
 * items, built from either the item list or a parcel.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;

import java.util.List;

class EarthquakeGeoCalloutItemsAdapterImpl extends AbstractGeoCalloutItemsAdapter {

	EarthquakeGeoCalloutItemsAdapterImpl(List<GeoOverlayItem> items) {
		super(items);
	}

	private EarthquakeGeoCalloutItemsAdapterImpl(Parcel source) {
		super(source);
	}

	/**
	 * Rebuilds the adapter from a parcel through the private constructor, so the callout can
	 * travel inside Android bundles and intents.
	 */
	public static final Parcelable.Creator<EarthquakeGeoCalloutItemsAdapterImpl> CREATOR = new Parcelable.Creator<EarthquakeGeoCalloutItemsAdapterImpl>() {
		public EarthquakeGeoCalloutItemsAdapterImpl createFromParcel(Parcel source) {
			return new EarthquakeGeoCalloutItemsAdapterImpl(source);
		}

		public EarthquakeGeoCalloutItemsAdapterImpl[] newArray(int size) {
			return new EarthquakeGeoCalloutItemsAdapterImpl[size];
		}
	};

	@Override
	public String getCalloutTitle(Resources res) {
		return res.getString(R.string.geo_callout_earthquake_title);
	}

	@Override
	public int getCalloutContentLayout() {
		return R.layout.geo_callout_earthquake_content_layout;
	}
}
