/*
 * A location search screen. Each change to the search text is passed to the adapter's filter,
 * which runs a geocoding lookup on a worker thread and then replaces the list rows on the UI
 * thread. Tapping a row, or submitting the query while the list holds at least one entry, hands
 * that WDTLocation to the hosting WDTForecastLocationActivity through switchToWDTLocationManager.
 * The soft keyboard is opened on the search view once the view is built, and hidden on selection
 * and on destroy. geocodingHelper is set in onVCreate, and the filter recreates it if it is null
 * when a query runs.
 */
package com.garrotor.droid.journalcourier.v2.wdt.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.GeocodingHelper;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.wdt.WDTSearchView;
import com.garrotor.droid.journalcourier.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;

import java.util.ArrayList;

public class WDTAddLocationFragment extends VerveFragment {
    private WDTSearchView searchViewLocations;
    private EventLogger eventLogger;
    private GeocodingHelper geocodingHelper;


    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        this.eventLogger = VerveApplication.getInstance().getEventLogger();
        // The filter uses this helper, and it makes its own if this is still null when a lookup
        // starts.
        this.geocodingHelper = new GeocodingHelper(getContext());
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wdt_add_location_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchViewLocations = (WDTSearchView) view.findViewById(R.id.searchViewLocations);
        ListView listViewAutocompleteLocations = (ListView) view.findViewById(R.id.listViewAutoCompleteLocationsList);
        // The adapter starts empty and is filled only by the filter's publishResults. It is final
        // so that both listeners below can use it.
        final AutoCompleteLocationsAdapter adapter = new AutoCompleteLocationsAdapter(getContext(), R.layout.wdt_autocomplete_item);
        listViewAutocompleteLocations.setAdapter(adapter);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to full-screen extract editing
        // in landscape, so the results list stays visible.
        searchViewLocations.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchViewLocations.setOnQueryTextListener(new WDTSearchView.OnQueryTextListener() {
            @Override
            public void onQueryTextSubmit(String query) {
                // If we hit enter in SearchView, select 1st element as the selected one
                if(adapter.getCount() > 0 ) {
                    // This takes the first row currently shown. Filtering is asynchronous, so the
                    // row comes from the last published result, not necessarily from the submitted
                    // text.
                    WDTLocation selectedLocation = adapter.getItem(0);
                    // The keyboard is hidden here, before the activity switches screens.
                    closeSoftKeyboard();
                    ((WDTForecastLocationActivity) getActivity()).switchToWDTLocationManager(selectedLocation);
                }
            }

            @Override
            public void onQueryTextChange(String newText) {
                // Every keystroke starts a new filter request, so each one leads to its own
                // geocoding lookup.
                adapter.onQuery(newText);
            }
        });

        listViewAutocompleteLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WDTLocation selectedLocation = adapter.getItem(position);
                //Hide Keyboard explicitly
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // These are the same steps as closeSoftKeyboard. searchViewLocations is already
                // set here, because the listener only exists after onViewCreated has assigned it.
                imm.hideSoftInputFromWindow(searchViewLocations.getWindowToken(), 0);
                eventLogger.logDebugWeather("WDTAddLocationFragment-setOnItemClickListener", "Selected location : " + selectedLocation.getLocationName());
                ((WDTForecastLocationActivity)getActivity()).switchToWDTLocationManager(selectedLocation);
            }
        });

        // Focus is needed before showSoftInput, because the input method only opens for the view
        // that has focus. SHOW_IMPLICIT asks for the keyboard rather than forcing it.
        searchViewLocations.setFocusableInTouchMode(true);
        searchViewLocations.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchViewLocations, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * Hides the soft keyboard opened for the search view.
     * Also called from onVDestroy.
     */
    private void closeSoftKeyboard() {
        // The field is null if the view was never created, for example when the fragment is
        // destroyed before onViewCreated runs.
        if(searchViewLocations != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchViewLocations.getWindowToken(), 0);
        }
    }

    @Override
    public void onVDestroy() {
        // The keyboard is hidden while the view's window token is still valid, before the
        // superclass teardown. The query listener is released last.
        closeSoftKeyboard();
        super.onVDestroy();
        searchViewLocations.recycleOnQueryTextListener();
    }

    private class AutoCompleteLocationsAdapter extends ArrayAdapter<WDTLocation> {

        /**
         * This keeps the row layout id that getView inflates, because ArrayAdapter does not expose
         * it.
         */
        private int viewResourceId;

        public AutoCompleteLocationsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.viewResourceId = textViewResourceId;
        }

        public void onQuery(String query) {
            // Filter.filter returns at once. Results arrive later through publishResults on the UI
            // thread.
            nameFilter.filter(query);
        }


        @Override
        public Filter getFilter() {
            // The same geocoding filter is returned to any widget that asks this adapter for a
            // filter.
            return nameFilter;
        }

        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // This converts a location to its name only, without the country that getView
                // shows.
                return ((WDTLocation) resultValue).getLocationName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults;
                // A null constraint gives empty results with count 0, so publishResults leaves the
                // list as it is.
                if (constraint != null) {
                    if(geocodingHelper == null) {
                        geocodingHelper = new GeocodingHelper(getContext());
                    }
                    try {
                        ArrayList<WDTLocation> locations = geocodingHelper.getLocationsForQuery(constraint.toString());
                        filterResults = new FilterResults();
                        filterResults.values = locations;
                        filterResults.count = locations.size();
                    } catch (Exception e) {
                        // Any exception from the lookup also gives count 0. The failure is dropped
                        // without logging, and the current rows stay.
                        filterResults = new FilterResults();
                    }
                } else {
                    filterResults = new FilterResults();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                ArrayList<WDTLocation> filteredList = (ArrayList<WDTLocation>) results.values;
                // Rows are replaced only when there is at least one match. A query with no match,
                // or one that failed, keeps the previous rows visible, and a submit can still pick
                // the first of them.
                if (results.count > 0) {
                    clear();
                    for (WDTLocation c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused. A new one is inflated with a null parent only when
            // there is none to reuse.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(viewResourceId, null);
            }
            WDTLocation location = getItem(position);
            if (location != null) {
                TextView customerNameLabel = (TextView) v.findViewById(R.id.textViewItemText);
                if (customerNameLabel != null) {
                    // For example, a location named "Paris" in "France" is shown as "Paris,
                    // France".
                    customerNameLabel.setText(String.format("%s, %s", String.valueOf(location.getLocationName()), location.getLocationCountry()));
                }
            }
            return v;
        }
    }
}
