/*
 * Lets the user change the stored AccuWeather location, either by typing a search term or by
 * tapping a button that clears the stored location. A search shows a progress dialog and hands the
 * term to an AccuWeatherDownloader, which reports back through the AccuWeatherCityListener
 * callbacks. A single match is saved at once, several matches open a chooser dialog, and none
 * gives a toast. Saving or clearing sets SettingsActivity.CODE_UPDATE_ACCUWEATHER_DATA as the
 * result and finishes the activity.
 */
package com.garrotor.droid.journalcourier.v2.accuweather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.fragments.SettingsWeatherLocationDialogFragment;

import java.util.List;

public class AccuWeatherLocationActivity extends VerveFragmentActivity implements AccuWeatherCityListener {

	/**
	 * Set by onVResume and onVPause, and read only by showSelectLocationDialog, so that the
	 * chooser is not shown while the activity is paused.
	 */
	private boolean mIsPaused = false;
	
	EditText locationQuery;
	ImageButton locationButton;
	
	public static Intent createIntent(Context context) {
		
		return new Intent(context, AccuWeatherLocationActivity.class);
	}
	
	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);

		setContentView(R.layout.settings_weather_location_activity);
	
		TextView text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(R.string.accu_weather_change_location);
		
		Button buttonBack = (Button) findViewById(R.id.button_close);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		locationQuery = (EditText)findViewById(R.id.locationQuery);
		// Only IME_ACTION_SEARCH is consumed; returning false for any other action leaves it to
		// the field's default handling.
		locationQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                
					// The keyboard is hidden before searching so it does not stay over the
					// progress dialog.
					hideKeyboard();

					searchLocation(locationQuery.getText().toString());
	                handled = true;
	            }
				
				return handled;
			}
		});
		
		locationButton = (ImageButton) findViewById(R.id.locationButton);
		locationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Clearing counts as a change, so it reports the same result code as choosing a
				// city, and the caller updates either way.
				SettingsManager.getInstance().clearAccuWeatherLocation();
				
				setResult(SettingsActivity.CODE_UPDATE_ACCUWEATHER_DATA);
				finish();
				
			}
		});
	}
	
	@Override
	protected void onVResume(boolean isResumeFromfullscreenAd) {

		super.onVResume(isResumeFromfullscreenAd);

		mIsPaused = false;

	}

	@Override
	protected void onVPause() {

		super.onVPause();

		mIsPaused = true;

		// The keyboard is hidden only when the activity is really closing, not on every pause such
		// as another screen covering it.
		if (isFinishing()) {
			hideKeyboard();
		}
	}
	
	private void hideKeyboard() {

		InputMethodManager inputManager = (InputMethodManager) locationQuery.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(locationQuery.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false;
		
		// The hardware search key is routed through the field's editor action, so it takes the
		// same path as the keyboard's search button: hide the keyboard, then search with the
		// current text.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // pass the action to the search field
            locationQuery.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            handled = true;
        } else {
            // default handling
            handled = super.onKeyDown(keyCode, event);
        }
		
		return handled;
    }
	
	private void searchLocation(String locationTerm) {
		
		// The dialog stays up until one of the two callbacks below closes it.
		VerveUtils.showProgressDialog(getResources().getString(R.string.loading_), "", this);

		AccuWeatherDownloader downloader = new AccuWeatherDownloader();
		downloader.loadWeatherCities(locationTerm, this);
	}
	
	@Override
	public void onWeatherCityRecieved(List<AccuWeatherCity> cities) {
		
		VerveUtils.closeProgressDialog();
		
		// Null and empty lists are both treated as no match. For example, one city is stored and
		// the activity finishes, while three cities open the chooser.
		if (cities != null && cities.size() > 0) {

			if (cities.size() == 1) {
				AccuWeatherCity city = cities.get(0);

				onCitySelected(city);
			} else {
				showSelectLocationDialog(cities);
			}

		} else {
			showNoLocationFoundToast();
		}
		
	}

	@Override
	public void onWeatherCityFailed(Exception ex) {
		
		// A failed request looks the same to the user as a search with no results.
		VerveUtils.closeProgressDialog();
		
		
		showNoLocationFoundToast();
	}

	private void showNoLocationFoundToast() {
		Toast.makeText(this, R.string.no_locations_found, Toast.LENGTH_LONG).show();
	}
	
	private void showSelectLocationDialog(List<AccuWeatherCity> cities) {

		// A result that arrives while paused is dropped, and the user has to search again.
		if (!mIsPaused) {
			SettingsWeatherLocationDialogFragment newFragment = SettingsWeatherLocationDialogFragment.newInstance(cities);
			newFragment.show(getSupportFragmentManager(), "location_dialog");
		}
	}
	
	/**
	 * The single-result path also ends here: the city is saved, the result is set and the activity
	 * closes.
	 */
	public void onCitySelected(AccuWeatherCity city) {
		SettingsManager.getInstance().setAccuWeatherLocation(city);
		
		setResult(SettingsActivity.CODE_UPDATE_ACCUWEATHER_DATA);
		finish();
	}
}
