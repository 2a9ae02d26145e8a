package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class WsiRadarSettingsActivity extends VerveFragmentActivity implements View.OnClickListener {

	/**
	 * The same keys are used for the launch intent, for the saved instance state (active layer
	 * only), and for the result intent built in closeActivity.
	 */
	public static final String INTENT_AVAILABLE_LAYER_NAMES = "available_layer_names";
	public static final String INTENT_ACTIVE_LAYER_NAME = "active_layer_name";
	public static final String INTENT_TRANSPARENCY = "transparency";
	public static final String INTENT_IS_TRAFFIC = "WsiRadarSettingsActivity.IsTraffic";

	/**
	 * Holds one view per layer row, so selectActiveLayer can sync the radio buttons after a
	 * selection changes.
	 */
	private List<View> layerViews;
	/**
	 * Comes from saved state, else from the launch intent. SELECT_LAYER clicks change it, and
	 * closeActivity returns it.
	 */
	private String activeLayerName;
	private SeekBar seekBarVisibility;
	private boolean isTraffic;

	/**
	 * Transparency is shown on the seekbar inverted: a transparency of 40 appears as progress 60.
	 */
	public static Intent createIntent(Context context, String[] availableLayerNames, String activeLayerName, int transparency, boolean isTraffic) {
		Intent intent = new Intent(context, WsiRadarSettingsActivity.class);
		intent.putExtra(INTENT_AVAILABLE_LAYER_NAMES, availableLayerNames);
		intent.putExtra(INTENT_ACTIVE_LAYER_NAME, activeLayerName);
		intent.putExtra(INTENT_TRANSPARENCY, transparency);
		intent.putExtra(INTENT_IS_TRAFFIC, isTraffic);
		return intent;
	}
	
	/**
	 * Set as a view tag under R.id.key_settings_type so onClick can tell which kind of row was
	 * clicked.
	 */
	public static enum SettingsWsiRadarType {
		UNKNOWN,
		SELECT_LAYER,
		MAP_SHOW_LEGEND,
		TRAFFIC_INCIDENTS,
		MEASUREMENT_SYSTEM
	}

	@Override
	protected void onVSaveInstanceState(Bundle outstate) {
		super.onVSaveInstanceState(outstate);
		outstate.putString(INTENT_ACTIVE_LAYER_NAME, activeLayerName);
	}

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		setContentView(R.layout.settings_wsi_radar_activity);

		// Decides which optional sections are built, and which set of legend and layer settings
		// SettingsManager reads and writes.
		isTraffic = getIntent().getBooleanExtra(INTENT_IS_TRAFFIC, false);

		LinearLayout settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);

		// 6 is only the initial capacity; any number of layers can be added.
		layerViews = new ArrayList<View>(6);

		// A layer picked before recreation wins over the one passed in the intent.
		if (savedInstanceState != null) {
			activeLayerName = savedInstanceState.getString(INTENT_ACTIVE_LAYER_NAME);
		} else {
			activeLayerName = getIntent().getStringExtra(INTENT_ACTIVE_LAYER_NAME);
		}

		TextView titleText = (TextView) findViewById(R.id.text_title);
		titleText.setText(R.string.settings);

		Button buttonBack = (Button) findViewById(R.id.button_close);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		LayoutInflater inflater = getLayoutInflater();
		View item;

		// add layer settings
		item = inflater.inflate(R.layout.settings_item_section, null);
		((TextView) item.findViewById(R.id.textSection)).setText(R.string.wsi_layers);
		settingsContainer.addView(item);

		// Each row keeps its WsiRadarLayer as a tag, so onClick can recover the layer without
		// looking it up again.
		for (WsiRadarLayer layer : WsiRadarLayerFactory.getCustomList(getIntent().getStringArrayExtra(INTENT_AVAILABLE_LAYER_NAMES), isTraffic)) {
			item = inflater.inflate(R.layout.settings_item_with_radiobutton, null);
			((TextView) item.findViewById(R.id.textLeft)).setText(layer.getDisplayName());
			item.setOnClickListener(this);
			item.setTag(R.id.key_settings_type, SettingsWsiRadarType.SELECT_LAYER);
			item.setTag(R.id.key_settings_layer, layer);
			layerViews.add(item);
			settingsContainer.addView(item);
		}

		// Must come after the loop, because it only visits rows already in layerViews.
		selectActiveLayer();

		if(isTraffic) {
			// Overlays - Traffic incidents
			item = inflater.inflate(R.layout.settings_item_section, null);
			((TextView) item.findViewById(R.id.textSection)).setText(R.string.wsi_traffic_overlays);
			settingsContainer.addView(item);

			item = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) item.findViewById(R.id.textLeft)).setText(R.string.wsi_traffic_incidents);
			View buttonOnOffTraffic = item.findViewById(R.id.buttonOnOff);
			// Starts from the stored value, so the button matches what onClick will later flip.
			setOnOffButton(buttonOnOffTraffic, SettingsManager.getInstance().isWsiTrafficIncidentsEnabled());
			buttonOnOffTraffic.setOnClickListener(this);
			buttonOnOffTraffic.setTag(R.id.key_settings_type, SettingsWsiRadarType.TRAFFIC_INCIDENTS);
			settingsContainer.addView(item);
		}

		// add settings
		item = inflater.inflate(R.layout.settings_item_section, null);
		((TextView) item.findViewById(R.id.textSection)).setText(R.string.wsi_layer_visibility);
		settingsContainer.addView(item);

		// layer visibility
		item = inflater.inflate(R.layout.settings_item_with_seekbar, null);
		((ImageView) item.findViewById(R.id.iconLeft)).setImageResource(R.drawable.settings_ic_circle_empty);
		((ImageView) item.findViewById(R.id.iconRight)).setImageResource(R.drawable.settings_ic_circle_full);

		seekBarVisibility = (SeekBar) item.findViewById(R.id.seekbar);
		// transparency is the opposite of visibility so we need to revert the
		// value
		seekBarVisibility.setProgress(100 - getIntent().getIntExtra(INTENT_TRANSPARENCY, 40));
		settingsContainer.addView(item);

		// Map legend - show legend
		item = inflater.inflate(R.layout.settings_item_section, null);
		((TextView) item.findViewById(R.id.textSection)).setText(R.string.wsi_map_legend);
		settingsContainer.addView(item);

		item = inflater.inflate(R.layout.settings_item_with_button, null);
		((TextView) item.findViewById(R.id.textLeft)).setText(R.string.wsi_map_show_legend);
		View buttonOnOff = item.findViewById(R.id.buttonOnOff);
		setOnOffButton(buttonOnOff, SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic));
		buttonOnOff.setOnClickListener(this);
		buttonOnOff.setTag(R.id.key_settings_type, SettingsWsiRadarType.MAP_SHOW_LEGEND);
		settingsContainer.addView(item);

		if(isTraffic) {
			// Weather Service - Units of Measurement
			item = inflater.inflate(R.layout.settings_item_section, null);
			((TextView) item.findViewById(R.id.textSection)).setText(R.string.settings_weather);
			settingsContainer.addView(item);

			item = inflater.inflate(R.layout.settings_item_with_button, null);
			((TextView) item.findViewById(R.id.textLeft)).setText(R.string.settings_weather_units);
			settingsContainer.addView(item);
			// Reuses the buttonOnOff variable, so the legend button must already be fully set up
			// by this point.
			buttonOnOff = item.findViewById(R.id.buttonOnOff);
			((TextView) buttonOnOff.findViewById(R.id.textOff)).setText(R.string.weather_unit_fahrenheit);
			((TextView) buttonOnOff.findViewById(R.id.textOn)).setText(R.string.weather_unit_celsius);
			// Mode 0 highlights the Fahrenheit (textOff) label; any other mode highlights Celsius
			// (textOn).
			setTrafficUnitsButton(buttonOnOff);
			buttonOnOff.setTag(R.id.key_settings_type, SettingsWsiRadarType.MEASUREMENT_SYSTEM);
			buttonOnOff.setOnClickListener(this);

			// Weather service copyright for traffic info
			item = inflater.inflate(R.layout.settings_item_traffic_copyright, null);
			((TextView) item.findViewById(R.id.textSection)).setText(R.string.wsi_traffic_inrix_copyright);
			settingsContainer.addView(item);
		}
	}

	/**
	 * Reads the current mode from SettingsManager instead of taking a parameter, so in onClick it
	 * has to run after the mode is saved.
	 */
	private void setTrafficUnitsButton(View v) {
		if(SettingsManager.getInstance().getWsiTrafficUnitsMode() == 0) {
			v.setBackgroundResource(R.drawable.settings_btn_off);
			((TextView) v.findViewById(R.id.textOff)).setTextColor(getResources().getColor(R.color.appv2_settings_on));
			((TextView) v.findViewById(R.id.textOn)).setTextColor(getResources().getColor(R.color.appv2_settings_off));
		} else {
			v.setBackgroundResource(R.drawable.settings_btn_on);
			((TextView) v.findViewById(R.id.textOff)).setTextColor(getResources().getColor(R.color.appv2_settings_off));
			((TextView) v.findViewById(R.id.textOn)).setTextColor(getResources().getColor(R.color.appv2_settings_on));
		}
	}

	/**
	 * Swaps the background and the colors of the two labels: on highlights textOn, off highlights
	 * textOff.
	 */
	private void setOnOffButton(View v, boolean on) {
		if(on) {
			v.setBackgroundResource(R.drawable.settings_btn_on);
			((TextView) v.findViewById(R.id.textOff)).setTextColor(getResources().getColor(R.color.appv2_settings_off));
			((TextView) v.findViewById(R.id.textOn)).setTextColor(getResources().getColor(R.color.appv2_settings_on));
		} else {
			v.setBackgroundResource(R.drawable.settings_btn_off);
			((TextView) v.findViewById(R.id.textOff)).setTextColor(getResources().getColor(R.color.appv2_settings_on));
			((TextView) v.findViewById(R.id.textOn)).setTextColor(getResources().getColor(R.color.appv2_settings_off));
		}
	}

	/**
	 * Checks only the row whose layer name equals activeLayerName. When activeLayerName is null,
	 * every row ends up unchecked.
	 */
	private void selectActiveLayer() {
		for (View layerView : layerViews) {
			WsiRadarLayer layer = null;
			try {
				// A tag that is not a WsiRadarLayer makes the cast throw, and that row is skipped.
				layer = (WsiRadarLayer) layerView.getTag(R.id.key_settings_layer);
			} catch (Exception e) {
				continue;
			}
			boolean isSelected = layer.getLayerName().equals(activeLayerName);
			((RadioButton) layerView.findViewById(R.id.buttonCheck)).setChecked(isSelected);
		}
	}

	@Override
	public void onClick(View v) {
		// If the tag is some other type, the cast throws and type stays UNKNOWN, so the click does
		// nothing.
		SettingsWsiRadarType type = SettingsWsiRadarType.UNKNOWN;
		try {
			type = (SettingsWsiRadarType) v.getTag(R.id.key_settings_type);
		} catch (Exception e) {
		}
		// Only layer rows carry this tag. For toggle buttons, layer stays null.
		WsiRadarLayer layer = null;
		try {
			layer = (WsiRadarLayer) v.getTag(R.id.key_settings_layer);
		} catch (Exception e) {
		}
		switch (type) {
		case SELECT_LAYER:
			// Updates the field, redraws the radio buttons, then saves the choice for the current
			// mode (radar or traffic).
			activeLayerName = (layer != null ? layer.getLayerName() : null);
			selectActiveLayer();
			SettingsManager.getInstance().setWsiRadarSelectedMapLayer(activeLayerName, isTraffic);
			break;
		case MAP_SHOW_LEGEND:
			// Reads, flips and reads back, so the button shows whatever the store ended up
			// holding.
			boolean showLegend = SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic);
			SettingsManager.getInstance().setWsiRadarLegendEnabled(!showLegend, isTraffic);
			setOnOffButton(v, SettingsManager.getInstance().isWsiRadarLegendEnabled(isTraffic));
			break;
		case TRAFFIC_INCIDENTS:
			boolean trafficIncidents = SettingsManager.getInstance().isWsiTrafficIncidentsEnabled();
			SettingsManager.getInstance().setWsiTrafficIncidentsEnabled(!trafficIncidents);
			setOnOffButton(v, SettingsManager.getInstance().isWsiTrafficIncidentsEnabled());
			break;
		case MEASUREMENT_SYSTEM:
			int currentUnitsMode = SettingsManager.getInstance().getWsiTrafficUnitsMode();
			// Flips 0 to 1; any other stored value becomes 0.
			SettingsManager.getInstance().setWsiTrafficUnitsMode(currentUnitsMode==0?1:0);
			setTrafficUnitsButton(v);
			break;
		case UNKNOWN:
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Always reports RESULT_OK. The layer extra is left out when no layer is active. The
	 * transparency extra is included whenever the seekbar was built.
	 */
	private void closeActivity() {
		Intent data = new Intent();
		if (activeLayerName != null) {
			data.putExtra(INTENT_ACTIVE_LAYER_NAME, activeLayerName);
		}
		if (seekBarVisibility != null) {
			// we work with visibility but actually it is transparency, which is
			// the opposite
			int transparency = 100 - seekBarVisibility.getProgress();
			data.putExtra(INTENT_TRANSPARENCY, transparency);
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
