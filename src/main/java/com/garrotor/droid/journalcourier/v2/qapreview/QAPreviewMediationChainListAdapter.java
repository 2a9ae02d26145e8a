/*
 * Lists every ad network in the stored mediation chain with an on/off switch and writes each
 * switch change straight to the settings. The constructor splits the stored chain into items and
 * puts a "verve" entry first when the chain check does not find one. Each item's enabled flag is
 * read once, when the list is built, from the global chain settings or from the settings for one
 * ad unit and size. After that, the item objects and the settings are both updated on each toggle,
 * so the list does not need to be rebuilt to show the current state.
 */
package com.garrotor.droid.journalcourier.v2.qapreview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.VerveAdUtils;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.ArrayList;

class QAPreviewMediationChainListAdapter extends BaseAdapter {
	
	
	private String adUnit;
	private String adUnitSize;
	private ArrayList<MediationChainItem> items = new ArrayList<MediationChainItem>();
	private boolean isGlobal;
	
	/**
	 * Leaves the item list empty and adUnit null, so getCount returns 0 and nothing is read from
	 * the settings.
	 */
	public QAPreviewMediationChainListAdapter(){}
	
	public QAPreviewMediationChainListAdapter(String adUnit, String adUnitSize) {
		this.adUnit = adUnit;
		this.adUnitSize = adUnitSize;
		// Global mode applies only when both values are null or empty. For example, (null, "") is
		// global, but ("banner", "") uses the per-unit settings.
		this.isGlobal = TextUtils.isEmpty(adUnit) && TextUtils.isEmpty(adUnitSize);
		initItems();
	}
	
	private void initItems() {
		// The regex also removes spaces around the commas. "admob , mopub" gives ["admob",
		// "mopub"], and an empty preference gives [""], which the empty check below skips.
		String[] chain = VerveApplication.getInstance().getCAPI().getUserPreferences().getValue("ad_mediation_chain", "").split("\\s*,\\s*");
		for(String adNetwork : chain) {
			if(!TextUtils.isEmpty(adNetwork))
				items.add(new MediationChainItem(adNetwork, isAdNetworkEnabled(adNetwork)));
		}
		
		// The check runs on the raw split array, not on the filtered items. When it returns false,
		// "verve" is inserted at index 0, so it is listed first.
		if(!VerveAdUtils.isVerveAdInChain(chain))
			items.add(0, new MediationChainItem("verve", isAdNetworkEnabled("verve")));
	}
	
	private boolean isAdNetworkEnabled(String adNetwork) {
		return isGlobal ? SettingsManager.getInstance().isQAPreviewGlobalAdNetworkEnabledInChain(adNetwork) :
			SettingsManager.getInstance().isQAPreviewAdNetworkEnabledInChain(adUnit, adUnitSize, adNetwork);
	}
	
	private void setAdNetworkEnabledInChain(String adNetwork, boolean enabled) {
		if(isGlobal)
			SettingsManager.getInstance().setQAPreviewGlobalEnabledInChain(adNetwork, enabled);
		else
			SettingsManager.getInstance().setQAPreviewEnabledInChain(adUnit, adUnitSize, adNetwork, enabled);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
        final MediationChainItem item = items.get(position);
        
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.qa_preview_mediation_chain_item, parent, false);

            viewHolder.adNetwork = (TextView) convertView.findViewById(R.id.adnetwork_textview);
            viewHolder.switchButton = (Switch) convertView.findViewById(R.id.adnetwork_switch_button);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.adNetwork.setText(item.adNetwork);
        // The old listener is removed before setChecked. Otherwise a recycled view would fire the
        // listener of the item it showed before, and that item's stored flag would be overwritten.
        viewHolder.switchButton.setOnCheckedChangeListener(null);
        viewHolder.switchButton.setChecked(item.enabled);
        
        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The item's flag is updated as well as the settings. Rows rebuilt while scrolling
				// read item.enabled, so this keeps them showing the new state.
				item.enabled = isChecked;
				setAdNetworkEnabledInChain(item.adNetwork, item.enabled);
			}
		});
		
		return convertView;
	}
	
	
	
	private static class ViewHolder {
		public TextView adNetwork;
        public Switch switchButton;
	}
	
	private static class MediationChainItem {
		
		String adNetwork;
		boolean enabled;
		
		MediationChainItem(final String adNetwork, final boolean enabled) {
			this.adNetwork = adNetwork;
			this.enabled = enabled;
		}
	}

}
