/*
 * Builds a settings screen for the radar map: it reads the stored values from SettingsManager,
 * inflates one row per option into a container, and tags each clickable view with a
 * SettingsWDTRadarType so that the single onClick can act on it. Choices for the base overlay, the
 * overlay layer, the map type and the legend are written to SettingsManager as soon as they are
 * clicked. The seek bar value is written only when the screen closes, through the close button or
 * back. The fields activeLayerName and baseLayer mirror the stored choices and decide which radio
 * buttons are checked.
 */
package com.garrotor.droid.journalcourier.v2.wdt.activities;

import android.app.Activity;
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
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLayer;
import com.garrotor.droid.journalcourier.v2.wdt.parse.WDTRadarLayerFactory;

import java.util.ArrayList;
import java.util.List;

public class WDTRadarSettingsActivity extends VerveFragmentActivity implements View.OnClickListener
{

	/**
	 * UNKNOWN is assigned in onClick when the type tag cannot be cast; it matches no case, so such
	 * a click changes nothing.
	 */
	public enum SettingsWDTRadarType {
		UNKNOWN,
		SELECT_LAYER,
		MAP_SHOW_LEGEND,
		MAP_TYPE,
		BASE_OVERLAY
	}

	/**
	 * The intent carries no extras, because onVCreate reads every value from SettingsManager.
	 */
	public static Intent createIntent(Context context)
	{
		return new Intent(context, WDTRadarSettingsActivity.class);
	}

	/**
	 * Nothing of this screen is stored here; onVCreate rebuilds every row from SettingsManager.
	 */
	@Override
	protected void onVSaveInstanceState(Bundle outState)
	{
		super.onVSaveInstanceState(outState);
	}

	// radar and layers
	private List<View> layerViews;
	/**
	 * Compared with each WDTLayer id in selectActiveLayer, so a null or unknown name leaves every
	 * layer radio button unchecked.
	 */
	private String activeLayerName;
	/**
	 * Only the value "irsatellitegrid" checks the satellite row; any other string checks the radar
	 * row.
	 */
	private String baseLayer;
	private View radarOverlay, satelliteOverlay;

	// ui elements
	private SeekBar seekBarVisibility;

	@Override
	protected void onVCreate(Bundle savedInstanceState)
	{
		super.onVCreate(savedInstanceState);

		setContentView(R.layout.settings_wdt_radar_activity);

		// initialize settings manager and get all settings from it
		SettingsManager manager = SettingsManager.getInstance();
		// Treated as a percentage: the seek bar shows 100 minus this value, so a stored 30 shows
		// as progress 70.
		int overlayTransparency = manager.getWDTOverlayTransparency();
		boolean isMapTypeGps = manager.isWDTRMapTypeGPS();
		boolean isMapLegendEnabled = manager.isWDTLegendEnabled();

		activeLayerName = manager.getWDTMapOverlay();
		baseLayer = manager.getWDTMapBaseLayer();

		// container for settings items
		LinearLayout settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);

		// collect all layers' views to be able to check which one is active
		layerViews = new ArrayList<View>();

		// configure title
		TextView title = (TextView) findViewById(R.id.text_title);
		title.setText(R.string.settings);

		// back button
		Button buttonBack = (Button) findViewById(R.id.button_close);
		// The close button goes through closeActivity, just as back does, so the seek bar value is
		// saved either way.
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				closeActivity();
			}
		});

		LayoutInflater inflater = getLayoutInflater();

        // Fill the settings activity
        {
            // we have a section with a single header
            View item = inflater.inflate(R.layout.settings_item_section, null);
            TextView textSection = (TextView) item.findViewById(R.id.textSection);
            textSection.setText(R.string.wdt_weather_layer);
            settingsContainer.addView(item);

            // Both base rows get the same BASE_OVERLAY tag; onClick tells them apart by comparing
            // the clicked view with the satelliteOverlay field.
            radarOverlay = inflater.inflate(R.layout.settings_item_with_radiobutton, null);
            ((TextView) radarOverlay.findViewById(R.id.textLeft)).setText(R.string.wdt_weather_radar);
            radarOverlay.setOnClickListener(this);
            radarOverlay.setTag(R.id.key_settings_type, SettingsWDTRadarType.BASE_OVERLAY);

            settingsContainer.addView(radarOverlay);

            satelliteOverlay = inflater.inflate(R.layout.settings_item_with_radiobutton, null);
            ((TextView) satelliteOverlay.findViewById(R.id.textLeft)).setText(R.string.wdt_weather_satellite);
            satelliteOverlay.setOnClickListener(this);
            satelliteOverlay.setTag(R.id.key_settings_type, SettingsWDTRadarType.BASE_OVERLAY);

            settingsContainer.addView(satelliteOverlay);

            // Must run after both base rows exist, since it sets their radio buttons directly.
            setBaseOverlay();

            // One row is added below for each layer this call returns.
            ArrayList<WDTLayer> layers = WDTRadarLayerFactory.parseLayers(this);

            // we have a section with a single header
            item = inflater.inflate(R.layout.settings_item_section, null);
            textSection = (TextView) item.findViewById(R.id.textSection);
            textSection.setText(R.string.wdt_weather_overlays);
            settingsContainer.addView(item);

            for (WDTLayer layer : layers)
            {
                View v = inflater.inflate(R.layout.settings_item_with_radiobutton, null);
                ((TextView) v.findViewById(R.id.textLeft)).setText(layer.getDisplayName());
                v.setOnClickListener(this);
                // Each layer row carries two tags: the type that onClick switches on, and the
                // WDTLayer that SELECT_LAYER and selectActiveLayer read.
                v.setTag(R.id.key_settings_type, SettingsWDTRadarType.SELECT_LAYER);
                v.setTag(R.id.key_settings_layer, layer);
                // layerViews holds only the layer rows, so selectActiveLayer never touches the
                // base overlay radios.
                layerViews.add(v);
                settingsContainer.addView(v);
            }

            // we have a section with a single header
            item = inflater.inflate(R.layout.settings_item_section, null);
            textSection = (TextView) item.findViewById(R.id.textSection);
            textSection.setText(R.string.wdt_layer_visibility);
            settingsContainer.addView(item);

            item = inflater.inflate(R.layout.settings_item_with_seekbar, null);
            ((ImageView) item.findViewById(R.id.iconLeft)).setImageResource(R.drawable.settings_ic_circle_empty);
            ((ImageView) item.findViewById(R.id.iconRight)).setImageResource(R.drawable.settings_ic_circle_full);
            seekBarVisibility = (SeekBar) item.findViewById(R.id.seekbar);
            // the seek bar shows visibility, the inverse of the stored transparency
            seekBarVisibility.setProgress(100 - overlayTransparency);
            settingsContainer.addView(item);

            // we have a section with a single header
            item = inflater.inflate(R.layout.settings_item_section, null);
            textSection = (TextView) item.findViewById(R.id.textSection);
            textSection.setText(R.string.wdt_map_type);
            settingsContainer.addView(item);

            item = inflater.inflate(R.layout.settings_item_with_button, null);
            ((TextView) item.findViewById(R.id.textLeft)).setText(R.string.wdt_map_type_gps);
            View buttonOnOff = item.findViewById(R.id.buttonOnOff);
            // The listener and the tag go on the on/off view, not on its row, so onClick receives
            // that view and can restyle it with setOnOffButton.
            setOnOffButton(buttonOnOff, isMapTypeGps);
            buttonOnOff.setOnClickListener(this);
            buttonOnOff.setTag(R.id.key_settings_type, SettingsWDTRadarType.MAP_TYPE);
            settingsContainer.addView(item);

            // we have a section with a single header
            item = inflater.inflate(R.layout.settings_item_section, null);
            textSection = (TextView) item.findViewById(R.id.textSection);
            textSection.setText(R.string.wdt_map_legend);
            settingsContainer.addView(item);

            item = inflater.inflate(R.layout.settings_item_with_button, null);
            ((TextView) item.findViewById(R.id.textLeft)).setText(R.string.wdt_map_show_legend);
            buttonOnOff = item.findViewById(R.id.buttonOnOff);
            setOnOffButton(buttonOnOff, isMapLegendEnabled);
            buttonOnOff.setOnClickListener(this);
            buttonOnOff.setTag(R.id.key_settings_type, SettingsWDTRadarType.MAP_SHOW_LEGEND);
            settingsContainer.addView(item);

            // Select the weather layer that is active
            selectActiveLayer();
        }
    }

	/**
	 * Shows the state by background and label colours: when on, textOn gets the "on" colour and
	 * textOff the "off" colour; when off, the two colours are swapped.
	 */
	private void setOnOffButton(View v, boolean on)
	{
		if (on)
		{
			v.setBackgroundResource(R.drawable.settings_btn_on);
			((TextView)v.findViewById(R.id.textOff)).setTextColor(getResources().getColor(R.color.appv2_settings_off));
			((TextView)v.findViewById(R.id.textOn)).setTextColor(getResources().getColor(R.color.appv2_settings_on));
		}
		else
		{
			v.setBackgroundResource(R.drawable.settings_btn_off);
			((TextView)v.findViewById(R.id.textOff)).setTextColor(getResources().getColor(R.color.appv2_settings_on));
			((TextView)v.findViewById(R.id.textOn)).setTextColor(getResources().getColor(R.color.appv2_settings_off));
		}
	}

	/**
	 * Updates the UI so that active layer has "checked" state, all the other ones should be unchecked
	 */
	private void selectActiveLayer()
	{
		for (View v : layerViews)
		{
			WDTLayer layer;
			try
			{
				// A tag that is not a WDTLayer makes the cast throw, and that row is skipped.
				layer = (WDTLayer) v.getTag(R.id.key_settings_layer);
			} catch (Exception e)
			{
				continue;
			}

			boolean checked = layer.getId().equals(activeLayerName) ? true : false;
			RadioButton check = (RadioButton) v.findViewById(R.id.buttonCheck);
			check.setChecked(checked);
		}
	}

	private void setBaseOverlay()
	{
		// The string must match the one onClick stores for the satellite row, or that row is never
		// shown as checked.
		if (baseLayer.equals("irsatellitegrid"))
		{
			RadioButton button;
			button = (RadioButton) radarOverlay.findViewById(R.id.buttonCheck);
			button.setChecked(false);
			button = (RadioButton) satelliteOverlay.findViewById(R.id.buttonCheck);
			button.setChecked(true);
		} else
		{
			RadioButton button;
			button = (RadioButton) radarOverlay.findViewById(R.id.buttonCheck);
			button.setChecked(true);
			button = (RadioButton) satelliteOverlay.findViewById(R.id.buttonCheck);
			button.setChecked(false);
		}
	}

	@Override
    public void onClick(View v)
	{
		// what was clicked?
		SettingsWDTRadarType type;
        try {
            // A tag that is not a SettingsWDTRadarType makes the cast throw, and the click is
            // treated as UNKNOWN.
            type = (SettingsWDTRadarType) v.getTag(R.id.key_settings_type);
        } catch (Exception e) {
        	type = SettingsWDTRadarType.UNKNOWN;
        }

        WDTLayer layer = null;
        try {
        	// Only layer rows set this tag; for the other views getTag returns null and layer
        	// stays null.
        	layer = (WDTLayer) v.getTag(R.id.key_settings_layer);
        } catch (Exception e){}

        switch (type)
        {
	        case SELECT_LAYER:
	            // Without a layer tag the active name becomes null, which unchecks every layer row
	            // and is stored as the overlay.
	            activeLayerName = (layer != null) ? layer.getId() : null;
	            selectActiveLayer();

	            SettingsManager.getInstance().setWDTMapOverlay(activeLayerName);

	        	break;
	        case MAP_SHOW_LEGEND:
	        {
	        	// Stores the inverse of the stored flag, then redraws from a fresh read so the
	        	// button shows what SettingsManager now holds; e.g. stored true becomes false and
	        	// the button turns off.
	        	boolean showLegend = SettingsManager.getInstance().isWDTLegendEnabled();
	        	SettingsManager.getInstance().setWDTLegendEnabled(showLegend ? false : true);
	        	setOnOffButton(v, SettingsManager.getInstance().isWDTLegendEnabled());
	        	break;
	        }
	        case MAP_TYPE:
	        {
	        	// Same toggle as the legend, applied to the GPS map type flag.
	        	boolean mapTypeGps = SettingsManager.getInstance().isWDTRMapTypeGPS();
	        	SettingsManager.getInstance().setWDTMapTypeGPS(mapTypeGps ? false : true);
	        	setOnOffButton(v, SettingsManager.getInstance().isWDTRMapTypeGPS());
	        	break;
	        }
	        case BASE_OVERLAY:
	        {
	            // Identity check: only the satelliteOverlay view selects "irsatellitegrid"; the
	            // radar row, like any other view with this tag, selects "lowaltradarcontours".
	            baseLayer = (v == satelliteOverlay) ? "irsatellitegrid" : "lowaltradarcontours";

	            setBaseOverlay();

	            SettingsManager.getInstance().setWDTMapBaseLayer(baseLayer);

	        	break;
	        }
	        default:
	        {
	        	break;
	        }
        }
    }

    /**
     * Back is routed through closeActivity so that the transparency is saved and RESULT_OK is set.
     */
    @Override
    public void onBackPressed()
    {
        closeActivity();
	}
    
    /**
     * Converts the seek bar back to a stored transparency, e.g. progress 70 is stored as 30; the
     * null check covers a close before onVCreate has built the seek bar.
     */
    private void closeActivity()
    {
        /* save last updated settings */
        Intent result = new Intent();

        // saving settings for e.g. seekbar
        if (seekBarVisibility != null)
        {
            // the seek bar shows visibility, the stored value is transparency
            int transparency = 100 - seekBarVisibility.getProgress();
            SettingsManager.getInstance().setWDTOverlayTransparency(transparency);
        }

        // The result intent carries no extras; the caller only learns RESULT_OK and must read the
        // new settings from SettingsManager.
        setResult( Activity.RESULT_OK, result );
        finish();
    }
}
