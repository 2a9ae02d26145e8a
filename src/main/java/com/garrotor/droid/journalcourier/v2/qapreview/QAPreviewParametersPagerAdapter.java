/*
 * Supplies one pager page per ad unit and size. The units come from a fixed list of four, and each
 * unit's sizes are read from the settings. Each page is a list backed by its own
 * QAPreviewParametersAdapter and is tagged with a prefix plus its position, so
 * getCurrentAdunitItemAdapter can find it again in the pager. refresh rebuilds the item list, and
 * because getItemPosition returns POSITION_NONE, the pager recreates every page with new adapters.
 */
package com.garrotor.droid.journalcourier.v2.qapreview;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.qapreview.QAPreviewListAdapter.AdUnitItem;

import java.util.ArrayList;
import java.util.List;

public class QAPreviewParametersPagerAdapter extends PagerAdapter {

	/**
	 * The tag prefix is followed by the page index. For example, page 2 is tagged with the prefix
	 * plus "2".
	 */
	private final static String				PAGER_ITEM_TAG_PREFIX	= "QAPraviewParametersPage_";

	private List<AdUnitItem> items = new ArrayList<AdUnitItem>();
	
	public QAPreviewParametersPagerAdapter() {
		refresh();
	}
	
	
	public void refresh() {
		items.clear();
		
		initItems();
		
		notifyDataSetChanged();
	}
	
	private void initItems() {
		// Page order follows this array and then each unit's size order. Banner sizes ["320x50",
		// ""] and inter sizes ["full"] give page 0 "banner 320x50" and page 1 "inter full", with
		// the empty size skipped.
		String adunits[] = new String[]{"banner", "inter", "tinter", "splash"};
		for(String adUnit : adunits) {
			ArrayList<String> sizes = SettingsManager.getInstance().getAdunitSizes(adUnit);
			for(String size : sizes) {
				if(!TextUtils.isEmpty(size))
					items.add(new AdUnitItem(adUnit, size, SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnit, size)));
			}
		}
	}
	

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Marks every existing page as gone, so notifyDataSetChanged in refresh rebuilds all pages
		// instead of keeping stale lists.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void finishUpdate(ViewGroup arg0) {
		
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(ViewGroup arg0) {
		
	}
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Logger.logDebug("QAPreviewParametersPagerAdapter - destroyItem - position:" + position);
		ViewGroup view = (ViewGroup)object;
		
		container.removeView(view);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Context context = container.getContext();
		
		AdUnitItem item = items.get(position);
		QAPreviewParametersAdapter parametersAdapter = new QAPreviewParametersAdapter(context, item.adUnit, item.size);
		// The adapter is initialized before it is attached, so the list has its parameters loaded
		// when it is first drawn.
		parametersAdapter.initialize();
		
		ViewGroup view = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.qa_preview_parameter_pager_item, null);
				
		//show the parameters of this ad unit size in the page's list
		ListView parametersList = (ListView)view.findViewById(R.id.parametersList);
		parametersList.setAdapter(parametersAdapter);

		// This tag is what getCurrentAdunitItemAdapter searches for.
		view.setTag(getPagerItemTag(position));
		
		container.addView(view);
		
		return view;
	}
	
	public String getCurrentAdUnitSizeName(int position) {
		AdUnitItem item = items.get(position);
		// The result is the unit and size separated by a space, for example "banner 320x50".
		return String.format("%s %s", item.adUnit, item.size);
	}
	
	
	public QAPreviewParametersAdapter getCurrentAdunitItemAdapter(ViewPager pager, int position) {
		// Only pages the pager currently holds can be found. Any other position returns null, and
		// callers skip their action.
		View page = pager.findViewWithTag(getPagerItemTag(position));
		
		if(page != null) {
			ListView parametersList = (ListView)page.findViewById(R.id.parametersList);
			if(parametersList != null) {
				// The cast holds because instantiateItem sets a QAPreviewParametersAdapter on
				// every page's list.
				return (QAPreviewParametersAdapter)parametersList.getAdapter();
			}
		}
			
		return null;
	}
	
	public AdUnitItem getAdUnitItem(int position) {
		return items.get(position);
	}
	
	private String getPagerItemTag(int position) {
		return PAGER_ITEM_TAG_PREFIX + position;
	}

}
