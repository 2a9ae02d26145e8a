/*
 * Shows a swipeable page for each ad unit and size, with an options menu that acts on the page
 * currently shown. The field position is shared by the pager callback, onVPause/onVResume and the
 * menu handlers. Every menu action uses it to find the current page's parameter adapter or its
 * unit/size item. The intent extra chooses the first page, and onVResume rebuilds the pages and
 * returns to the saved position. The selection, add, remove and clear actions go to the page's
 * QAPreviewParametersAdapter. The apply, enable-toggle and mediation-chain actions go to
 * SettingsManager or open another screen.
 */
package com.garrotor.droid.journalcourier.v2.qapreview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenu;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenuListener;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.adpreview.AbstractPreviewParametersAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class QAPreviewParametersActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

	/**
	 * Intent extra key for the page index to open first; a missing extra means page 0.
	 */
	private static final String INIT_POSITION = "QAPreviewParametersActivity.initPosition";

	/**
	 * Menu item ids are these ordinals, used both when the menu is built and when clicks are
	 * dispatched. Reordering the constants changes the ids, but both sides stay consistent.
	 */
	private enum OptionItems {
		
		ITEM_ADD,
		ITEM_SELECT_ALL,
		ITEM_UNSELECT_ALL,
		ITEM_REMOVE,
		ITEM_APPLY_CHANGES,
		ITEM_CLEAR_FIELDS,
		ITEM_TOGGLE_ENABLE_DISABLE,
		ITEM_MEDIATION_CHAIN;
	}
	
	
	public static Intent createIntent(Context context, int initPosition) {
		Intent intent = new Intent(context, QAPreviewParametersActivity.class);
		intent.putExtra(INIT_POSITION, initPosition);
		return intent;
	}
	
	private VerveOptionsMenu	optionsMenu;
	private View				menuView;
	private int 				position;
	private ViewPager	viewPager;
	private TextView	titleText;
	private QAPreviewParametersPagerAdapter	adapter;
	
	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		
		setContentView(R.layout.qa_preview_parameters_activity);
		
		position = getIntent().getIntExtra(INIT_POSITION, 0);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		adapter = new QAPreviewParametersPagerAdapter();
		viewPager.setAdapter(adapter);
		
		titleText = (TextView) findViewById(R.id.textLeft);
		
		// The title is set for the starting position here. The pager itself is moved to that page
		// only in onVResume, after refresh.
		titleText.setText(adapter.getCurrentAdUnitSizeName(position));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// The position is stored because every menu handler looks up the current page's
				// adapter by this index, not by asking the pager.
				QAPreviewParametersActivity.this.position = position;
				titleText.setText(adapter.getCurrentAdUnitSizeName(position));
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		ImageButton buttonBack = (ImageButton)findViewById(R.id.button_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
		// This must run after the adapter and position are set, because the toggle item's label
		// reads the unit/size at the current position.
		createVerveOptionsMenu();
		
		menuView = findViewById(R.id.menuImage);
		
		menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isVisible = optionsMenu.isOptionsMenuVisible();
				optionsMenu.showOptionsMenu(!isVisible);
				
				// The item texts and visibility are recomputed on every press of the menu button.
				// This keeps the delete count and the enable/disable label in line with changes
				// made since the menu was last shown.
				if(menuView.getVisibility() == View.VISIBLE) {
					updateOptionsMenuItemsText();
					updateOptionsMenuItemsVisibility();
				}
			}
		});
	}
	
	
	@Override
	protected void onVResume(boolean appResume) {
		super.onVResume(appResume);
		
		// refresh rebuilds the page list from the settings, and the pager recreates every page.
		// Restoring the position afterwards brings back the page saved in onVPause.
		adapter.refresh();
		viewPager.setCurrentItem(position);
	}
	
	@Override
	protected void onVPause() {
		super.onVPause();
		// Saved here so that onVResume can return to the same page after the pages are rebuilt.
		position = viewPager.getCurrentItem();
	}
	

	private void createVerveOptionsMenu() {
		optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);
		
		optionsMenu.addMenuItem(getString(R.string.ad_preview_parameters_add), OptionItems.ITEM_ADD.ordinal());
		optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
		optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
		
		optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_clear_fields), OptionItems.ITEM_CLEAR_FIELDS.ordinal());
		
		optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_remove), OptionItems.ITEM_REMOVE.ordinal());
		optionsMenu.addMenuItem(getString(R.string.ad_preview_apply_changes), OptionItems.ITEM_APPLY_CHANGES.ordinal());
		
		// The label depends on the stored enabled state of the current unit/size. It is refreshed
		// in updateOptionsMenuItemsText.
		optionsMenu.addMenuItem(getToggleQAPreviewAdunitString(), OptionItems.ITEM_TOGGLE_ENABLE_DISABLE.ordinal());
		optionsMenu.addMenuItem(getString(R.string.qa_preview_mediation_chain), OptionItems.ITEM_MEDIATION_CHAIN.ordinal());
	}

	@Override
	public void onItemClicked(int id) {
		// Each action that needs the page adapter does nothing when it is null, which happens when
		// no page view with the current position's tag is found in the pager.
		if(id == OptionItems.ITEM_ADD.ordinal()) {
			showAdParameterDialog();
		}
		else if(id == OptionItems.ITEM_SELECT_ALL.ordinal()) {
			QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
			if(currentAdunitItemAdapter != null)
				currentAdunitItemAdapter.selectAll();
		}
		else if(id == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
			QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
			if(currentAdunitItemAdapter != null)
				currentAdunitItemAdapter.unselectAll();
		}
		else if(id == OptionItems.ITEM_REMOVE.ordinal()) {
			QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
			if(currentAdunitItemAdapter != null)
				currentAdunitItemAdapter.deleteSelected();
		}
		else if(id == OptionItems.ITEM_APPLY_CHANGES.ordinal()) {
			QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
			
			if(currentAdunitItemAdapter != null) {
				// The current page's label/value pairs are collected in list order. The ad unit
				// and size are appended last, under their localized labels.
				ArrayList<Pair<String, String>> params = new ArrayList<Pair<String,String>>();
				for(AbstractPreviewParametersAdapter.AdParameterItem item : currentAdunitItemAdapter.getItems())
					params.add(new Pair<String, String>(item.label, item.value));
				String unitName = currentAdunitItemAdapter.getAdUnit();
				String unitSizeName = currentAdunitItemAdapter.getAdUnitSize();
				params.add(new Pair<String, String>(getString(R.string.qa_preview_adunit), unitName));
				params.add(new Pair<String, String>(getString(R.string.qa_preview_size), unitSizeName));
						
				
				// QAPreviewParametersAdapter drops stored pairs keyed "size" or "adunit" when
				// loading. These two extra entries therefore do not appear as editable rows.
				SettingsManager.getInstance().storeQAPreviewParameters(params, this);
			}
		}
		else if(id == OptionItems.ITEM_TOGGLE_ENABLE_DISABLE.ordinal()) {
			QAPreviewListAdapter.AdUnitItem adUnitItem = adapter.getAdUnitItem(position);
			// Flips the stored enabled flag for this unit/size. The menu label follows the next
			// time the menu is opened.
			boolean isEnabled = SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnitItem.adUnit, adUnitItem.size);
			SettingsManager.getInstance().setQAPreviewAdUnitSizeEnabled(adUnitItem.adUnit, adUnitItem.size, !isEnabled);
		}
		else if(id == OptionItems.ITEM_CLEAR_FIELDS.ordinal()) {
			QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
			if(currentAdunitItemAdapter != null)
				currentAdunitItemAdapter.clearAllFields();
		}
		else if(id == OptionItems.ITEM_MEDIATION_CHAIN.ordinal()) {
			QAPreviewListAdapter.AdUnitItem adUnitItem = adapter.getAdUnitItem(position);
			
			// Opens the mediation chain screen limited to this unit and size, not the global
			// chain.
			startActivity(QAPreviewMediationChainActivity.createAdUnitSizeIntent(this, adUnitItem.adUnit, adUnitItem.size));
		}
	}
	
	private void updateOptionsMenuItemsText() {
		QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
		if(currentAdunitItemAdapter != null) {
			// With 3 rows selected, the text is the delete string followed by " (3)". Locale.US
			// keeps the digits ASCII on every device.
			String deleteItemStr = String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), currentAdunitItemAdapter.getSelectedCount());  
			optionsMenu.updateMenuItemText(deleteItemStr, OptionItems.ITEM_REMOVE.ordinal());
			
			optionsMenu.updateMenuItemText(getToggleQAPreviewAdunitString(), OptionItems.ITEM_TOGGLE_ENABLE_DISABLE.ordinal());
		}
	}
	
	private String getToggleQAPreviewAdunitString() {
		QAPreviewListAdapter.AdUnitItem adUnitItem = adapter.getAdUnitItem(position);
		boolean isOn = SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnitItem.adUnit, adUnitItem.size);
		// The label names the action a press would perform: an enabled unit/size shows the disable
		// text, and a disabled one shows the enable text.
		return isOn ? getString(R.string.qa_preview_adunit_disable) : getString(R.string.qa_preview_adunit_enable); 
	}
	
	private void updateOptionsMenuItemsVisibility() {

		QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
		if(currentAdunitItemAdapter != null) {
			int selectedCount = currentAdunitItemAdapter.getSelectedCount();
			// With 5 rows and 5 selected, "select all" is hidden. With 0 selected, "unselect all"
			// is hidden. With 0 rows, remove is hidden as well.
			optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), currentAdunitItemAdapter.getCount() == selectedCount ? View.GONE : View.VISIBLE);
			optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), selectedCount > 0 ? View.VISIBLE : View.GONE);
			optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_REMOVE.ordinal(), currentAdunitItemAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	
	
	private void showAdParameterDialog() {
		// Inflated without a parent because the dialog builder attaches the view itself.
		View dialogLayout = getLayoutInflater().inflate(R.layout.ad_preview_add_dialog, null);
		final EditText labelText = (EditText) dialogLayout.findViewById(R.id.parameterLabel);
		final EditText valueText = (EditText) dialogLayout.findViewById(R.id.parameterValue);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogLayout);
		
		
		builder.setPositiveButton(getString(R.string.ad_preview_add), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String label = labelText.getText().toString();
				String value = valueText.getText().toString();
				
				// An entry with an empty label is ignored. An empty value is accepted and added as
				// given.
				if(!TextUtils.isEmpty(label)) {
					if(value == null)
						value = "";
					
					// The page is looked up when the add button is pressed, not when the dialog
					// opens, so the position at that moment decides which page gets the entry.
					QAPreviewParametersAdapter currentAdunitItemAdapter = adapter.getCurrentAdunitItemAdapter(viewPager, position);
					if(currentAdunitItemAdapter != null)
						currentAdunitItemAdapter.add(label, value);
				}
			}
		});
		
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

}
