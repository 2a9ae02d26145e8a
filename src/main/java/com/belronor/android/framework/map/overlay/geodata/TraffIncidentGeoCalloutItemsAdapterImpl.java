/*
 * Supplies the traffic incident callout's title string and content layout for a list of incident
 * items, built from either the item list or a parcel.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;

import java.util.List;

class TraffIncidentGeoCalloutItemsAdapterImpl extends AbstractGeoCalloutItemsAdapter {
	TraffIncidentGeoCalloutItemsAdapterImpl(List<GeoOverlayItem> items) {
		super(items);
	}

	private TraffIncidentGeoCalloutItemsAdapterImpl(Parcel source) {
		super(source);
	}

	/**
	 * Rebuilds the adapter from a parcel through the private constructor, so the callout can be
	 * passed inside Android bundles.
	 */
	public static final Parcelable.Creator<TraffIncidentGeoCalloutItemsAdapterImpl> CREATOR = new Parcelable.Creator<TraffIncidentGeoCalloutItemsAdapterImpl>() {
		public TraffIncidentGeoCalloutItemsAdapterImpl createFromParcel(Parcel source) {
			return new TraffIncidentGeoCalloutItemsAdapterImpl(source);
		}

		public TraffIncidentGeoCalloutItemsAdapterImpl[] newArray(int size) {
			return new TraffIncidentGeoCalloutItemsAdapterImpl[size];
		}
	};

	@Override
	public String getCalloutTitle(Resources res) {
		return res.getString(R.string.geo_callout_traffic_incident_title);
	}

	@Override
	public int getCalloutContentLayout() {
		return R.layout.geo_callout_traffic_incident_content_layout;
	}
}
