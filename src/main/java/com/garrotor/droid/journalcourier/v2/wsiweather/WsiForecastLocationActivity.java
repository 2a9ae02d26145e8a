/*
 * Lets the user pick a weather city, by typed name or zip code or by the app's last known
 * location, and saves the choice. A search shows a progress dialog and starts a WsiForecastLoader
 * city search with this activity as listener. retrievedCities or failed then closes the dialog and
 * either selects a city, asks the user to choose one, or shows a toast. Selecting stores the city
 * through SettingsManager, sets the result code and finishes.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.List;

public class WsiForecastLocationActivity extends VerveFragmentActivity implements WsiForecastLoadListener {
    EditText locationQuery;
    ImageButton locationButton;
    /**
     * Holds the full typed query when it contained a comma, for matching "city, state" among
     * several results; null otherwise.
     */
    String currentCitySearch;

    public static Intent createIntent(Context sourceActivity) {
        return new Intent(sourceActivity, WsiForecastLocationActivity.class);
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.settings_weather_location_activity);

        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(R.string.choose_location);

        Button buttonBack = (Button) findViewById(R.id.button_close);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        locationQuery = (EditText) findViewById(R.id.locationQuery);
        locationQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Start search when user presses the search action
                    hideKeyboard();
                    searchLocation(locationQuery.getText().toString(), null);
                    handled = true;
                }
                return handled;
            }
        });

        locationButton = (ImageButton) findViewById(R.id.locationButton);
        // Read once at creation: if null, the button stays disabled for the life of this screen
        // even if a fix arrives later.
        final Location loc = VerveApplication.getInstance().getLastLocation();

        if (loc != null) {
            locationButton.setEnabled(true);
            locationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchLocation(null, loc);
                }
            });
        }
        else locationButton.setEnabled(false);
    }

    @Override
    protected void onVPause() {
        super.onVPause();
        // The keyboard is hidden only when the screen is closing, not on every pause.
        if (isFinishing()) {
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) locationQuery.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(locationQuery.getWindowToken(), 0);
    }

    private void searchLocation(String query, Location loc)
    {
    	// The dialog is closed again in retrievedCities or failed.
    	VerveUtils.showProgressDialog(getResources().getString(R.string.loading_), "", this);

        currentCitySearch = null;
        // A fresh loader per search, built here on the UI thread so its Handler brings the
        // callbacks back to this activity on that thread.
        WsiForecastLoader loader = new WsiForecastLoader();
        if (query != null)
        {
            // Only text before the first comma is sent: "Springfield, IL" searches "Springfield"
            // and keeps the full string for retrievedCities.
            int index = query.indexOf(",");
            if (index > -1) {
                currentCitySearch = query;
                query = query.substring(0, index);
            }
            loader.searchCities(query, this);
        }
        else if (loc != null)
        {
            loader.searchCities(loc, this);
        }
    }

    @Override
    public void retrievedCities(List<WsiForecastCity> cities) {
        VerveUtils.closeProgressDialog();
        // A null or empty list is handled like a failure, with the same toast.
        if (cities != null && cities.size() > 0) {
            if (cities.size() == 1) {
                onCitySelected(cities.get(0));
            } else {
                // With a remembered comma query, "Springfield, IL" splits into "Springfield" and
                // "IL" and the first city matching both, ignoring case, is chosen; no match shows
                // the toast instead of a list.
                if (!TextUtils.isEmpty(currentCitySearch)) {
                    int index = currentCitySearch.indexOf(",");
                    String cityName = currentCitySearch.substring(0, index).trim();
                    String state = currentCitySearch.substring(index + 1).trim();
                    WsiForecastCity city = getCityFromList(cities, cityName, state);
                    if (city != null) {
                        onCitySelected(city);
                    } else {
                        showNoLocationFoundToast();
                    }
                }
                else {
                    showSelectLocationDialog(cities);
                }
            }
        }
        else {
            showNoLocationFoundToast();
        }
    }

    /**
     * The query strings are the receivers of equalsIgnoreCase, so a city with a null name or state
     * simply does not match.
     */
    private WsiForecastCity getCityFromList(List<WsiForecastCity> cities, String cityName, String state) {
        for (WsiForecastCity city : cities) {
            if (cityName.equalsIgnoreCase(city.getCityName())
                    && state.equalsIgnoreCase(city.getStateAbbr())) {
                return city;
            }
        }
        return null;
    }

    /**
     * This activity only starts city searches, and the loader passes a forecast only for
     * loadForecast requests.
     */
    @Override
    public void finished(WsiForecast forecast) {
        // will not be called
    }

    @Override
    public void failed(Exception ex) {
        VerveUtils.closeProgressDialog();
        showNoLocationFoundToast();
    }

    private void showNoLocationFoundToast() {
        Toast.makeText(this, R.string.no_locations_found, Toast.LENGTH_LONG).show();
    }

    private void showSelectLocationDialog(List<WsiForecastCity> cities) {
        // Labels keep list order, so the tapped index maps straight back into cities; the state is
        // appended only when non-empty.
        String[] items = new String[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            String location_name = cities.get(i).getCityName();
            String state = cities.get(i).getStateAbbr();
            if (state != null && !state.equals("")) {
                location_name += ", " + state;
            }
            items[i] = location_name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_location);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                onCitySelected(cities.get(item));
            }
        });
        builder.show();
    }

    public void onCitySelected(WsiForecastCity city) {
        // Saves the city, then hands CODE_UPDATE_WSI_WEATHER_DATA back to the starting screen
        // before closing.
        SettingsManager.getInstance().setWsiWeatherLastCity(city, false);
        setResult(SettingsActivity.CODE_UPDATE_WSI_WEATHER_DATA);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        // A hardware search key runs the same editor action as the keyboard's search button, which
        // hides the keyboard and searches the current text.
        if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH) {
            locationQuery.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
