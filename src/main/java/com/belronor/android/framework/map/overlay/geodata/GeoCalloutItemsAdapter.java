package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListAdapter;

import com.belronor.android.framework.map.settings.WSIMapSettingsManager;

/**
 * Parcelable, so an adapter and its items can be written to and restored from a Parcel.
 */
public interface GeoCalloutItemsAdapter extends Parcelable {

	/**
	 * Message.what codes that loadItemsAdditionalData sends to uiHandler. They must stay distinct
	 * so the receiver can tell failure from success.
	 */
	public static final int GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FAILED = 0;
	public static final int GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FINISHED = 1;

	/**
	 * Will return <code>true</code> if we need to load additional data in
	 * background before
	 * {@link #initCalloutContent(android.view.View) initCalloutContent} and
	 * {@link #getAdapter(android.content.Context, com.belronor.android.framework.map.settings.WSIMapSettingsManager)
	 * getAdapter} could be called
	 * 
	 * @return <code>true</code> if additional data loading is needed
	 */
	public boolean requireLoadOfAdditionData();

	/**
	 * Loads additional data for the items and reports the result to the
	 * given handler.
	 */
	public void loadItemsAdditionalData(Handler uiHandler, WSIMapSettingsManager settingsManager);

	/**
	 * Callout title getter
	 */
	public String getCalloutTitle(Resources res);

	/**
	 * Callout content layout ID getter
	 */
	public int getCalloutContentLayout();

	/**
	 * Callout content initialization. Make any additional specific for the
	 * callout content items modification here (additional text
	 * headers/footers), that don't depends from {@link GeoOverlayItem}
	 * parameters.
	 */
	public void initCalloutContent(View calloutContent);

	/**
	 * Returns callout specific adapter for the {@link GeoOverlayItem}s of the
	 * overall collection
	 */
	public ListAdapter getAdapter(Context context, WSIMapSettingsManager settingsManager);

}
