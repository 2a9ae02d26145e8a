/*
 * Supplies the storm cell callout's title string and content layout for a list of storm cell
 * items, built from either the item list or a parcel.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;

import java.util.List;

class StormCellGeoCalloutItemsAdapterImpl extends AbstractGeoCalloutItemsAdapter {

	StormCellGeoCalloutItemsAdapterImpl(List<GeoOverlayItem> items) {
		super(items);
	}

	private StormCellGeoCalloutItemsAdapterImpl(Parcel source) {
		super(source);
	}

	/**
	 * Restores the adapter from a parcel through the private constructor, so the callout can be
	 * passed inside Android bundles.
	 */
	public static final Parcelable.Creator<StormCellGeoCalloutItemsAdapterImpl> CREATOR = new Parcelable.Creator<StormCellGeoCalloutItemsAdapterImpl>() {
		public StormCellGeoCalloutItemsAdapterImpl createFromParcel(
				Parcel source) {
			return new StormCellGeoCalloutItemsAdapterImpl(source);
		}

		public StormCellGeoCalloutItemsAdapterImpl[] newArray(
				int size) {
			return new StormCellGeoCalloutItemsAdapterImpl[size];
		}
	};

	@Override
	public String getCalloutTitle(Resources res) {
		return res.getString(R.string.geo_callout_stormcell_title);
	}

	@Override
	public int getCalloutContentLayout() {
		return R.layout.geo_callout_strormcell_content_layout;
	}

}
