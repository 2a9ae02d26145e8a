/*
 * Loads the stored preview parameters for one ad unit and size into the shared parameter-list
 * adapter. Entries keyed "size" or "adunit" are removed first, and getAdUnit/getAdUnitSize return
 * the unit and size so that the save path can append them again.
 */
package com.garrotor.droid.journalcourier.v2.qapreview;

import android.content.Context;
import android.util.Pair;

import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.adpreview.AbstractPreviewParametersAdapter;

import java.util.ArrayList;

public class QAPreviewParametersAdapter extends AbstractPreviewParametersAdapter {
	
	private String adUnit;
	private String adUnitSize;
	
	public QAPreviewParametersAdapter(Context context, String adUnit, String adUnitSize) {
		super(context);
		
		this.adUnit = adUnit;
		this.adUnitSize = adUnitSize;
	}
	
	

	@Override
	protected ArrayList<Pair<String, String>> getPreviewParameters() {
		ArrayList<Pair<String, String>> parameters = SettingsManager.getInstance().getAQPreviewParameters(adUnit, adUnitSize);
		//Filter out size and adunit parameters
		
		ArrayList<Pair<String, String>> itemsToRemove = new ArrayList<Pair<String,String>>();
		int size = parameters.size();
		for(int i = 0; i < size; ++i) {
			Pair<String, String> pair = parameters.get(i);
			if("size".equals(pair.first) || "adunit".equals(pair.first))
				itemsToRemove.add(pair);
		}
		
		// Duplicate matches each appear in itemsToRemove, so each removal takes out one equal pair
		// and all of them are gone by the end.
		for(Pair<String, String> pair : itemsToRemove)
			parameters.remove(pair);
		
		return parameters;
	}
	
	public String getAdUnit() {
		return adUnit;
	}
	
	public String getAdUnitSize() {
		return adUnitSize;
	}


}
