/*
 * Shows one weather forecast list, daily or hourly, in a WDTHeaderListView. The caller must call
 * setInstance with "daily" or "hourly" and the weather data before the view is created, because
 * onViewCreated reads both only once. An error message chosen by that mode is shown instead when
 * the data, its daily or hourly forecast, or its location is null. The same happens when the mode
 * is another string or a ClassCastException occurs while binding. The message appears in a
 * container inflated from a ViewStub. On each resume the bound list refreshes its degrees mode.
 */
package com.garrotor.droid.journalcourier.v2.wdt.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.wdt.WDTHeaderListView;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataDaily;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataHourly;

import java.util.List;

public class WDTForecastListFragment extends VerveFragment {
    private WDTWeatherData data = null;
    private WDTHeaderListView wdtHeaderListView = null;
    private String instance;
    private EventLogger eventLogger;

    /**
     * Both values are read only in onViewCreated, so they must be set before the fragment's view
     * is created.
     */
    public void setInstance(String instance, WDTWeatherData data) {
        this.instance = instance;
        this.data = data;
    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null root, so layout parameters from the XML root element
        // are not resolved against a container.
        return inflater.inflate(R.layout.wdt_listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All four must be non-null. The hourly mode also reads the daily forecast, so a missing
        // daily forecast blocks both modes.
        if (data != null && data.getDailyForecast() != null && data.getHourlyForecast() != null && data.getLocation() != null) {
            wdtHeaderListView = (WDTHeaderListView) view.findViewById(R.id.wdtHeaderListView);

            try {
                // instance must be non-null here. A switch on a null String throws
                // NullPointerException, which the ClassCastException handler below does not catch.
                switch (instance) {
                    case "daily":

                        List<WDTWeatherDataDaily> forecast = data.getDailyForecast();
                        hideError(view);
                        wdtHeaderListView.setAdapter(false, data.getLocation().getUtc_offset());
                        wdtHeaderListView.setDailyItems(forecast);
                        break;
                    case "hourly":
                        List<WDTWeatherDataHourly> forecastHourly = data.getHourlyForecast();
                        // the hourly list also takes the daily forecast
                        List<WDTWeatherDataDaily> forecastDaily = data.getDailyForecast();
                        hideError(view);
                        wdtHeaderListView.setAdapter(true, data.getLocation().getUtc_offset());
                        wdtHeaderListView.setHourlyItems(forecastHourly, forecastDaily);
                        break;
                    default:
                        handleNoData(view, instance);
                        break;
                }
            } catch (ClassCastException ex) {
                eventLogger.logDebugWeather("WDTForecastListFragment-onViewCreated","Cannot cast weather data: " + ex.getMessage());
                handleNoData(view, instance);
            }
        } else {
            handleNoData(view, instance);
        }
    }

    /**
     * This override is empty, so any saved state supplied before the fragment is added is ignored.
     */
    @Override
    public void setInitialSavedState(Fragment.SavedState state) {

    }

    @Override
    public void onVResume() {
        super.onVResume();
        // The list is null when no data was bound, so the refresh is skipped in that case.
        if(wdtHeaderListView != null) {
            wdtHeaderListView.refreshDegreesMode();
        }
    }

    @Override
    public void onVPause() {
        super.onVPause();

    }

    private void handleNoData(View view, String instance) {
        // A null mode falls back to the generic error string, the same one used for an unknown
        // mode.
        if(instance == null) {
            showError(view, getString(R.string.error_999));
        } else {
            switch (instance) {
                case "daily":
                    showError(view, getString(R.string.wdt_no_data_daily));
                    break;
                case "hourly":
                    showError(view, getString(R.string.wdt_no_data_hourly));
                    break;
                default:
                    showError(view, getString(R.string.error_999));
            }
        }
    }

    private void showError(View view, String text) {
        if (view != null) {
            // A ViewStub removes itself from the hierarchy once inflated. A second call therefore
            // finds no stub and leaves the first message unchanged.
            ViewStub stub = view.findViewById(R.id.stub_error);
            if (stub != null) {
                View container = stub.inflate().findViewById(R.id.wdt_error_container);
                container.setVisibility(View.VISIBLE);
                TextView tv = container.findViewById(R.id.wdt_text_error);
                tv.setText(text);
            }
        }
    }

    private void hideError(View view) {
        if (view != null) {
            // The error container exists only after showError has inflated the stub. Otherwise
            // there is nothing to hide.
            View container = view.findViewById(R.id.wdt_error_container);
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

}
