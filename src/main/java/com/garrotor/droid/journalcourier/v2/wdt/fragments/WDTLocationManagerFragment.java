/*
 * Shows the user's saved weather locations as a list that can be reordered and swiped to delete;
 * the top entry is the selected location for the forecast screen. onVCreateView builds a
 * WdtLocationsAdapter from locations stored in SettingsManager. It wires an OnWDTLocationListener
 * that saves the new first item and reloads weather data through the CAPI. Moving an item to
 * position 0, by a tap or by a drag handled in LocationsItemTouchHelperCallback, reaches that
 * listener through onItemDrop. Deletions go through onItemDismiss, which also drops the cached
 * weather response. A receiver registered between resume and pause adds or removes the GPS row
 * when location services change, and onVDestroy writes the list back to settings.
 */
package com.garrotor.droid.journalcourier.v2.wdt.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.advert.internal.Utils;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.SwipeLayout;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.GeocodingHelper;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ripple.RippleHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ripple.RoundRectangleDrawable;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.wdt.ItemTouchHelperAdapter;
import com.garrotor.droid.journalcourier.v2.wdt.ItemTouchHelperViewHolder;
import com.garrotor.droid.journalcourier.v2.wdt.OnStartDragListener;
import com.garrotor.droid.journalcourier.v2.wdt.OnWDTLocationListener;
import com.garrotor.droid.journalcourier.v2.wdt.WDTException;
import com.garrotor.droid.journalcourier.v2.wdt.WDTWeatherDataListener;
import com.garrotor.droid.journalcourier.v2.wdt.WDTWeatherDownloader;
import com.garrotor.droid.journalcourier.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.WDTCacheHandler;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTForecastCity;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.weather.WeatherDataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnStartDragListener so each view holder can hand its drag start to the one
 * ItemTouchHelper this fragment owns.
 */
public class WDTLocationManagerFragment extends VerveFragment implements OnStartDragListener {

    /*
     * Constants
     */
    private static final int CLICK_WAIT = 300;
    /**
     * Milliseconds given to DefaultItemAnimator for both add and remove animations.
     */
    private static final int RECYCLER_ANIMATION_DURATION = 500;
    /**
     * Broadcast action Android sends when location providers are switched on or off; the filter in
     * onVResume and the check in the receiver both use it.
     */
    private static final String LOCATION_RECEIVER_ACTION = "android.location.PROVIDERS_CHANGED";

    /**
     * Time in milliseconds of the last accepted tap-to-select or drag start, shared by the
     * fragment's listener and every view holder; with CLICK_WAIT of 300 an action accepted at
     * t=1000 blocks the next one until after t=1300.
     */
    private long lastClicked = 0;

    /*
     * UI-related
     */
    private ItemTouchHelper touchHelper;
    /**
     * Null until onVCreateView runs; onVDestroy and notifyFragmentsSettingsChanged check for that
     * before using it.
     */
    private WdtLocationsAdapter adapter;


    /**
     * Last known state of location services, so the receiver forwards only real on/off changes to
     * the adapter.
     */
    private boolean locationProviderEnabled;
    /**
     * A new receiver is created on every resume and unregistered on pause.
     */
    private LocationSettingsStateReceiver locationSettingsStateReceiver;

    private EventLogger eventLogger;

    /**
     * Read from settings in onVCreateView and returned by getSelectedLocation; the listener's
     * local variable of the same name shadows it, so this field keeps the value read when the view
     * was created.
     */
    private WDTLocation selectedLocation; // available outside of this fragment
    /**
     * Set by setNewlyAddedLocation and only read in onVCreateView; cleared after a move to the
     * top, after a successful insert, and after a download failure.
     */
    private WDTLocation addedLocation = null; // newly added WDT location

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        // Logger kept for the weather debug messages written by the listener and startLoader.
        this.eventLogger = VerveApplication.getInstance().getEventLogger();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is created in onVCreateView, so a drag can only start once the view exists.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * The ordinals double as RecyclerView view type ints: getItemViewType returns ordinal() and
     * onCreateViewHolder maps back with values(), and the touch callback compares against
     * ordinal() too.
     */
    public enum ViewType {
        LOCATION, LOCATION_GPS, ADD_LOCATION_ITEM,
    }

    ;


    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout is not attached here.
        View v = inflater.inflate(R.layout.wdt_location_fragment, null);

        // Starting state for the receiver's change check.
        locationProviderEnabled = VerveUtils.isLocationEnabled(getContext());

        SettingsManager settingsManager = SettingsManager.getInstance();

        // Both the normal and the pseudo selection are read; which one seeds the adapter depends
        // on the activity's pseudo URL below.
        this.selectedLocation = settingsManager.getWDTSelectedLocation();
        WDTLocation selectedPseudoLocation = settingsManager.getWDTSelectedPseudoLocation();

        // This list is handed to the adapter, whose constructor removes the selected location from
        // it.
        List<WDTLocation> savedLocations = settingsManager.getWDTAddedLocations();

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewLocationsList);
        // Vertical, non-reversed list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(RECYCLER_ANIMATION_DURATION);
        itemAnimator.setRemoveDuration(RECYCLER_ANIMATION_DURATION);

        recyclerView.setItemAnimator(itemAnimator);


        // A non-empty pseudo URL on the hosting activity means a pseudo location is shown, so the
        // list starts from the separately saved pseudo selection; the listener uses the same test
        // to choose which setting to write.
        if (!TextUtils.isEmpty(((WDTForecastLocationActivity)getActivity()).getPseudoURL())) {
            adapter = new WdtLocationsAdapter(selectedPseudoLocation, savedLocations, this);
        } else {
            adapter = new WdtLocationsAdapter(this.selectedLocation, savedLocations, this);
        }
        adapter.setWDTLocationItemsListener(new OnWDTLocationListener() {
            @Override
            public void onWDTLocationChanged() {
                // By the adapter's ordering the first item is the selected one; after saving it
                // the listener reloads weather data with weatherDataListenerImpl, passing the
                // pseudo URL.
                WDTLocation selectedLocation = adapter.getFirstItem();

                SettingsManager settingsManager = SettingsManager.getInstance();

                String pseudoUrl = ((WDTForecastLocationActivity)getActivity()).getPseudoURL();

                eventLogger.logDebugWeather("WDTLocationManagerFragment-onWDTLocationChanged", "New selected location: " + selectedLocation.getLocationName());

                // Only real location rows are saved; if the first item is ADD_LOCATION_ITEM
                // nothing is stored, but the weather reload still runs.
                switch (selectedLocation.getViewType()) {
                    case LOCATION_GPS:
                    case LOCATION:
                        if (TextUtils.isEmpty(((WDTForecastLocationActivity)getActivity()).getPseudoURL())) {
                            settingsManager.setWDTSelectedLocation(selectedLocation);
                        } else {
                            settingsManager.setWDTSelectedPseudoLocation(selectedLocation);
                        }
                        break;
                }

                //TODO display loading dialog ?
                VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, weatherDataListenerImpl, pseudoUrl);

            }

            @Override
            public void onWDTAddLocationClicked() {
                ((WDTForecastLocationActivity) getActivity()).switchToWDTAddLocation();
            }

            @Override
            public void onWDTLocationClicked(int position) {

                // Position 0 is already selected, so only lower rows react, and taps inside
                // CLICK_WAIT are ignored; a tap on row 3 moves it to 0 and shifts rows 0 to 2 down
                // by one.
                if (position >= 1 && (lastClicked + CLICK_WAIT) < System.currentTimeMillis()) {
                    // onItemDrop with a target of 0 is what calls onWDTLocationChanged, so the
                    // move alone does not change the selection.
                    adapter.onItemMove(position, 0);
                    adapter.onItemDrop(position, 0); // <-- notifyListener
                    lastClicked = System.currentTimeMillis();
                }

            }
        });

        //check if new location was added
        if (addedLocation != null) {
            // The adapter constructor has already taken the selected location out of
            // savedLocations, so the second clause is what catches that case; only a location in
            // neither is downloaded as new.
            if (!savedLocations.contains(addedLocation) && (selectedLocation == null || !addedLocation.equals(selectedLocation))) {
                //user added new location
                // we need to download weather data for specified location
                checkNewLocation(addedLocation, adapter);
            } else {
                //user chose existing location, also move it to the top
                int pos = adapter.getPositionForItem(addedLocation);
                //if location is in position one it's already top so no need to move
                if (pos > 0) {
                    // getPositionForItem returns -1 when absent and 0 when already on top; neither
                    // passes the check, and addedLocation then stays set.
                    adapter.onItemMove(pos, 0);
                    adapter.onItemDrop(pos, 0); // <-- notifyListener
                    addedLocation = null;
                    Toast.makeText(getContext(), getString(R.string.wdt_toast_added_existing_location),
                            Toast.LENGTH_LONG).show();
                }
            }
        }


        // The callback needs the adapter to move, drop and dismiss rows.
        ItemTouchHelper.Callback callback = new LocationsItemTouchHelperCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);

        recyclerView.setAdapter(adapter);
        // Attached after the adapter is set, so drag and swipe work on the filled list.
        touchHelper.attachToRecyclerView(recyclerView);

        // Shows a background from cached weather data right away, before any reload finishes.
        startLoader();

        return v;
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();
        // Skipped when the view was never created.
        if (adapter != null) {
            // getLocationItems strips the GPS and add rows before saving; dropping the listener
            // afterwards stops later adapter events from reaching this fragment.
            SettingsManager.getInstance().setWDTAddedLocations(adapter.getLocationItems());
            adapter.recycleWDTLocationItemsListener();
        }
    }

    /**
     * Only onVCreateView reads this value, so it has to be set before the view is created to be
     * processed.
     */
    public void setNewlyAddedLocation(WDTLocation addedLocation) {
        this.addedLocation = addedLocation;
    }

    /**
     * Builds the background from the cached current forecast: icon code, sunrise, sunset and UTC
     * offset. Without a cache, a forecast or an icon code it passes -1, empty strings and 0, so
     * the activity always gets a background.
     */
    private void startLoader() {
       
        int code = -1;
        String sunRise = "";
        String sunSet = "";
        double utc_offset = 0;

        WDTWeatherData loadedData = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();

        if (loadedData != null && loadedData.getWdtCurrentForecast() != null) {

            String iconCodeNumber = loadedData.getWdtCurrentForecast().getIcon_code();

            if (!WDTWeatherData.isEmpty(iconCodeNumber)) {

                try {
                    // A non-numeric icon code leaves code at -1, but sunrise, sunset and offset
                    // are still read.
                    code = Integer.parseInt(iconCodeNumber);
                } catch (NumberFormatException e) {
                    eventLogger.logDebugWeather("WDTLocationManagerFragment-startLoader", "Cannot parse weather icon!");
                }

                if (loadedData.getWdtCurrentForecast() != null) {
                    if (!WDTWeatherData.isEmpty(loadedData.getWdtCurrentForecast().getSunrise())
                            && !WDTWeatherData.isEmpty(loadedData.getWdtCurrentForecast().getSunrise())) {
                        // Both values are only taken together; otherwise they stay empty strings.
                        sunRise = loadedData.getWdtCurrentForecast().getSunrise();
                        sunSet = loadedData.getWdtCurrentForecast().getSunset();
                    }
                }

                if (loadedData.getLocation() != null) {
                    // The offset stays 0 when the cached location has none.
                    if (!WDTWeatherData.isEmpty(loadedData.getLocation().getUtc_offset())) {
                        //get what is in there and go
                        utc_offset = loadedData.getLocation().getUtc_offset();
                    }
                }

            }
        }

        //then load what can be
        ((WDTForecastLocationActivity) getActivity()).startLoader(VerveUtils.getWDTWeatherBG(
                code, sunRise, sunSet, utc_offset));
    }


    /**
     * Downloads weather data for a new location and, if it is valid, adds the location to the list.
     *
     * @param newLocation user added a new location so let's check if we have data for it
     */
    private void checkNewLocation(WDTLocation newLocation, final WdtLocationsAdapter adapter) {

        // With no location or no coordinates nothing happens: no dialog is shown and addedLocation
        // stays set.
        if (newLocation != null && newLocation.getLocationCoordinates() != null) {
            // The dialog is closed in both callbacks.
            VerveUtils.showProgressDialog(getString(R.string.wdt_progress_location_title),
                    getString(R.string.wdt_progress_location_message), getContext());

            WDTWeatherDownloader downloader = new WDTWeatherDownloader(getContext());

            // Final copy so the anonymous listener can read the location.
            final WDTLocation newLoc = newLocation;


            downloader.fetchWDTWeatherData(newLoc, new WDTWeatherDataListener() {
                @Override
                public void onSuccess(WDTWeatherData data) {
                    VerveUtils.closeProgressDialog();

                    // A response counts only if it has units and a location and the requested
                    // location passes selfCheckOK; otherwise a toast is shown and addedLocation is
                    // kept.
                    if (data != null && data.getUnits() != null && data.getLocation() != null && newLoc.selfCheckOK()) {

                        //TODO state and city names not same as user entered
                        if (!data.getLocation().getCity().equals(newLoc.getLocationName())) {
                            addedLocation.setLocationName(data.getLocation().getCity());

                            if (data.getLocation().getCountry().equals("US")) {
                                addedLocation.setCountry(data.getLocation().getRegion());
                            } else {
                                addedLocation.setCountry(data.getLocation().getCountry());
                            }

                            Toast.makeText(getContext(), getString(R.string.wdt_toast_added_closest_location),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.wdt_toast_added_location),
                                    Toast.LENGTH_LONG).show();
                        }
                        // addNewLocation inserts at 0 and calls the listener, so the new location
                        // becomes the selection and weather reloads for it.
                        adapter.addNewLocation(addedLocation);
                        addedLocation = null;
                    } else {
                        //TODO handle if location not found
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_could_not_retrieve),
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailed(WDTException ex) {
                    // The dialog is closed on failure too.
                    VerveUtils.closeProgressDialog();
                    //TODO handle error
                    Toast.makeText(getContext(), getString(R.string.wdt_toast_could_not_retrieve),
                            Toast.LENGTH_LONG).show();
                    // Cleared so a later onVCreateView does not try this location again.
                    addedLocation = null;
                }
            });
        }
    }

    private void removeFromCache(WDTLocation removeLocation) {
        // GPS rows are skipped. For others the cache key is the URL the downloader builds for that
        // location, removed from WDTCacheHandler.
        if (removeLocation != null && removeLocation.getViewType() != ViewType.LOCATION_GPS) {
            WDTWeatherDownloader downloader = new WDTWeatherDownloader(getContext());
            String url = downloader.constructUrlForCacheRemoval(removeLocation);
            WDTCacheHandler wdtCacheHandler = WDTCacheHandler.getInstance(getContext());
            wdtCacheHandler.remove(url);
        }
    }


    public WDTLocation getSelectedLocation() {
        // Returns the selection read when the view was created, not the current first row.
        return this.selectedLocation;
    }

    /**
     * Takes the latitude and longitude query parameters from the forecast block's XML URL,
     * reverse-geocodes them and uses the first result. Any exception, such as a missing block, a
     * missing parameter or a geocoder error, is caught and gives null.
     */
    private WDTLocation readDefaultLocation() {
        try {
            DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();

            Uri uri = Uri.parse(displayBlock.getXmlUrl());
            double lat = Double.parseDouble(uri.getQueryParameter("latitude"));
            double lon = Double.parseDouble(uri.getQueryParameter("longitude"));

            GeocodingHelper geocodingHelper = new GeocodingHelper(getContext());
            ArrayList<WDTLocation> locations = geocodingHelper.getLocationsForCoordinates(lat, lon);

            if (!locations.isEmpty()) {

                WDTForecastCity city = new WDTForecastCity();
                city.setLatLng(lat, lon);
                // The country of the geocoded result fills the state abbreviation slot.
                city.setStateAbbr(locations.get(0).getLocationCountry());
                city.setCityName(locations.get(0).getLocationName());
                city.setDisplayName(locations.get(0).getDisplayName());

                // Typed LOCATION, so this row can be dragged and deleted like any saved one.
                return new WDTLocation(city, ViewType.LOCATION);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * When location setting in phone is changed
     *
     * @param enabled indicated if location services are enabled or disabled
     */
    private void notifyFragmentsSettingsChanged(boolean enabled) {
        // Notify the GPS location item
        if (this.adapter != null) {
            // The adapter adds or removes its GPS row in response.
            adapter.locationSettingChanged(enabled);
        }
    }

    @Override
    public void onVResume() {

        super.onVResume();

        //receiver for catching changes in location (services) state
        this.locationSettingsStateReceiver = new LocationSettingsStateReceiver();
        // Registered on the activity, so it must be unregistered on the same activity in onVPause.
        getActivity().registerReceiver(this.locationSettingsStateReceiver, new IntentFilter(LOCATION_RECEIVER_ACTION));

    }

    @Override
    public void onVPause() {
        super.onVPause();

        if (this.locationSettingsStateReceiver != null) {
            // Balances the registration made in onVResume.
            getActivity().unregisterReceiver(locationSettingsStateReceiver);
        }
    }

    /**
     * Receiver that detects enable/disable
     */
    private class LocationSettingsStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against other actions reaching this receiver.
            if (intent.getAction().equals(LOCATION_RECEIVER_ACTION)) {
                boolean locationProviderAfterChange = Utils.isLocationsEnabled(context);

                // Providers-changed broadcasts can arrive without the on/off state changing;
                // comparing with the stored state avoids adding the GPS row twice.
                if (locationProviderEnabled != locationProviderAfterChange) {
                    locationProviderEnabled = locationProviderAfterChange;

                    // Notify fragments about the change.
                    notifyFragmentsSettingsChanged(locationProviderEnabled);
                }
            }
        }
    }

    /**
     * Passed to loadWDTWeatherData by the adapter listener; when data is ready it refreshes the
     * title and background, but only while the fragment still has an activity.
     */
    private WeatherDataListener weatherDataListenerImpl = new WeatherDataListener() {
        @Override
        public void onWeatherDataReady() {
            //we got weather data for new location, it's safe to start refresh
            if (getActivity() != null) {
                ((WDTForecastLocationActivity) getActivity()).refreshTitle();
                startLoader();
            }
        }

        @Override
        public void onWeatherDataFailed(Exception exception) {
           //do nothing we might have old data
        }
    };


    /**
     * Keeps three rules on locationList: the selected location is at index 0, the add row is
     * always last, and the GPS row is present only while location services are on. It implements
     * ItemTouchHelperAdapter for the touch callback.
     */
    public class WdtLocationsAdapter extends RecyclerView.Adapter<WdtLocationsAdapter.LocationItemViewHolder> implements ItemTouchHelperAdapter {

        /**
         * The fragment, which forwards drag starts to its ItemTouchHelper.
         */
        private final OnStartDragListener dragStartListener;
        /**
         * Color resource ids, resolved in the constructor into the normal and pressed drawables.
         */
        private final int pressedColor = R.color.appv2_wdt_ripple_color;
        private final int defaultColor = R.color.appv2_wdt_white;
        private List<WDTLocation> locationList;
        /**
         * Sentinel row for the add button; it is matched through List.remove and contains, so
         * those use WDTLocation equality.
         */
        private final WDTLocation addLocationItem = new WDTLocation(getContext(), ViewType.ADD_LOCATION_ITEM);
        /**
         * May be replaced in the constructor by a saved GPS selection, so the same object is what
         * locationSettingChanged later adds and removes.
         */
        private WDTLocation gpsLocationItem = new WDTLocation(getContext(), ViewType.LOCATION_GPS);
        private OnWDTLocationListener receiver;
        /**
         * Cleared in onItemDismiss when that exact object is deleted.
         */
        private WDTLocation defaultSelectedLocation = null;
        /**
         * The swipe layout currently opened for deletion; canOpenNew closes it before any other
         * action is allowed.
         */
        private WeakReference<SwipeLayout> openedForDelete;

        private final RoundRectangleDrawable normalState;
        private final RoundRectangleDrawable pressedDrawable;

        /**
         * returnItems is the adapter's own list, so the GPS and add rows are removed from the
         * shown list as well; onVDestroy calls this while saving.
         */
        public List<WDTLocation> getLocationItems() {
            List<WDTLocation> returnItems = locationList;
            returnItems.remove(gpsLocationItem);
            returnItems.remove(addLocationItem);
            return returnItems;
        }

        /**
         * Putting the location at 0 and notifying the listener makes it the selection.
         */
        public void addNewLocation(WDTLocation newLocation) {
            this.locationList.add(0, newLocation);
            notifyDataSetChanged();
            if (receiver != null) {
                receiver.onWDTLocationChanged();
            }
        }

        /**
         * Builds the list as: selection or GPS first, then GPS, then a one-time default from the
         * forecast block, then the saved list merged in, and the add row last. With selection A,
         * saved [B, A] and location on, the result is [A, GPS, B, Add]. receiver is still null
         * here, so handleEmptyList cannot notify.
         */
        public WdtLocationsAdapter(WDTLocation defaultSelectedLocation, List<WDTLocation> listOfLocations, OnStartDragListener dragStartListener) {
            this.normalState = new RoundRectangleDrawable(getContext().getResources().getColor(defaultColor), 0, 0f, 0f);
            this.pressedDrawable = new RoundRectangleDrawable(getContext().getResources().getColor(pressedColor), 0, 0f, 0f);

            boolean isLocationEnabled = VerveUtils.isLocationEnabled(getContext());

            locationList = new ArrayList<>();

            //TODO pick selected location and put it as top item, if null put actual location

            this.defaultSelectedLocation = defaultSelectedLocation;

            this.dragStartListener = dragStartListener;


            // Without a selection the GPS row leads, if location services are on.
            if (this.defaultSelectedLocation == null) { //add current location
                if (isLocationEnabled) {
                    locationList.add(gpsLocationItem);
                }
            } else {
                // Removing the selection from the saved list keeps it from appearing twice.
                if (listOfLocations.contains(this.defaultSelectedLocation)) { //don't have 2x defaults on list
                    listOfLocations.remove(this.defaultSelectedLocation);
                }
                // A saved GPS selection replaces the default GPS object, so later add and remove
                // calls act on it.
                if (this.defaultSelectedLocation.getViewType() == ViewType.LOCATION_GPS) {
                    this.gpsLocationItem = defaultSelectedLocation;
                    if (isLocationEnabled) {
                        locationList.add(gpsLocationItem);
                    }
                } else {
                    locationList.add(this.defaultSelectedLocation);
                    if (isLocationEnabled) {
                        locationList.add(gpsLocationItem);
                    }
                }

            }

            SettingsManager settingsManager = SettingsManager.getInstance();

            // The forecast block's location is added only on the first build ever; the flag is set
            // even when none could be read.
            if (!settingsManager.wasWDTDefaultLocationAdded()) {


                WDTLocation location = readDefaultLocation(); //FIXME dangerous as this request goes out on UI
                if (location != null) {
                    locationList.add(location);
                }
                settingsManager.setWDTDefaultLocationAdded(true);
            }

            if (!listOfLocations.isEmpty()) {
                // Saved entries replace equal ones already present and are appended in their saved
                // order.
                locationList = clearDuplicates(locationList, listOfLocations);
            }

            // Kept last so locationSettingChanged can insert GPS just before it.
            locationList.add(addLocationItem); //always last

            // Covers the case where only the add row was built.
            handleEmptyList();

            notifyDataSetChanged();

        }

        /**
         * A size of 1 means only the add row is left. The forecast block's location is put back at
         * 0 if it can be read, then the listener is told. If none is found, the first item is the
         * add row and the listener saves nothing but still reloads.
         */
        private void handleEmptyList() {
            //TODO needs work as well, this does not set the actual selction only remove list
            if (locationList.size() == 1) { //means just the other item

                WDTLocation location = readDefaultLocation();
                if (location != null) {
                    locationList.add(0, location);
                }

                if (receiver != null) {
                    receiver.onWDTLocationChanged();
                }
            }
        }

        public WDTLocation getFirstItem() { //TODO figure out better method name
            // Index 0 holds the selected location; the list always has at least the add row.
            return locationList.get(0);
        }

        /**
         * Enabling inserts GPS before the add row, so [A, Add] becomes [A, GPS, Add]; disabling
         * removes it and refills the list if only the add row remains.
         */
        public void locationSettingChanged(boolean locationEnabled) {
            if (locationEnabled) {
                //add it before add item
                locationList.add(locationList.size() - 1, gpsLocationItem);
            } else {
                locationList.remove(gpsLocationItem);
                handleEmptyList();
            }

            notifyDataSetChanged();
        }

        public void setWDTLocationItemsListener(OnWDTLocationListener receiver) {
            // The fragment sets this right after construction; it receives changes, add-row clicks
            // and row taps.
            this.receiver = receiver;
        }

        public void recycleWDTLocationItemsListener() {
            // Called from onVDestroy so no further events reach the fragment.
            this.receiver = null;
        }


        @Override
        public int getItemViewType(int position) {
            // The enum ordinal is the view type passed to onCreateViewHolder.
            return this.locationList.get(position).getViewType().ordinal();
        }

        @Override
        public
        LocationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //inflate view based on the viewType and assign that viewType to holder
            ViewType viewTypeOfView = ViewType.values()[viewType];

            LocationItemViewHolder holder = null;
            switch (viewTypeOfView) {
                case LOCATION_GPS: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_location_item, parent, false);
                    // GPS rows reuse the location layout with the delete icon hidden; INVISIBLE
                    // keeps its width so text lines up.
                    view.findViewById(R.id.imageViewRemoveCircle).setVisibility(View.INVISIBLE); //TODO instead of removing move right have fixed width
                    holder = new LocationItemViewHolder(view, viewTypeOfView);
                    break;
                }
                case LOCATION: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_location_item, parent, false);
                    holder = new LocationItemViewHolder(view, viewTypeOfView);
                    break;
                }
                case ADD_LOCATION_ITEM: {
                    // The add row has its own layout and only a click handler.
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wdt_add_location_item, parent, false);
                    holder = new LocationItemViewHolder(view, viewTypeOfView);
                    break;

                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(
                LocationItemViewHolder holder, int position) {
            // Skips binding when RecyclerView reports position -1.
            if (position != -1) { //TODO -1 on add new location after removing?!
                switch (holder.holderViewType) {
                    case LOCATION_GPS: {
                        // GPS rows show the location's display name.
                        holder.textViewLocationName.setText(this.locationList.get(position).getDisplayName());
                        break;
                    }
                    case LOCATION: {
                        // Rows show "name, country". getItemCount counts every row, GPS and add
                        // included, so [A, Add] hides the delete icon while [A, GPS, Add] shows
                        // it.
                        holder.textViewLocationName.setText(String.format("%s, %s", this.locationList.get(position).getLocationName(), this.locationList.get(position).getLocationCountry()));
                        //set to remove
                        if (getItemCount() > 2) { //more than just location and add item
                            holder.imageViewDelete.setVisibility(View.VISIBLE);
                            holder.imageViewDelete.setClickable(true);
                        } else {
                            holder.imageViewDelete.setVisibility(View.INVISIBLE); //INVISIBLE set width always
                            holder.imageViewDelete.setClickable(false);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public
        int getItemCount() {
            // Includes the GPS and add rows.
            return locationList.size();
        }


        /* ============================================
         * ItemTouchHelperAdapter implementation
         * ============================================
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Adjacent swaps keep the other rows in order; moving 3 to 0 swaps (3,2), (2,1),
            // (1,0), so the moved row lands at 0 and rows 0 to 2 shift down by one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(this.locationList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(this.locationList, i, i - 1);
                }
            }
            // One move notification covers the whole swap chain.
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDrop(int fromPosition, int toPosition) {
            // Only drops onto position 0 change the selection, so reordering lower rows does not
            // reload weather.
            if (this.receiver != null && toPosition == 0) {
                this.receiver.onWDTLocationChanged();
            }
        }


        @Override
        public void onItemDismiss(LocationItemViewHolder viewHolder) {
            // Read before any removal; it can be -1 when the holder is no longer bound.
            int position = viewHolder.getAdapterPosition();

            if (position >= 0) {//adapter position can be -1


                // Compared by reference with the object that seeded the list.
                if (this.defaultSelectedLocation != null && this.locationList.get(position) == this.defaultSelectedLocation) {
                    this.defaultSelectedLocation = null;
                }

                // Forgets the open layout if it belongs to the row being removed.
                if (openedForDelete != null && openedForDelete.get() != null && viewHolder.swipeLayout.equals(openedForDelete.get())) {
                    openedForDelete = null;
                }

                //delete item from locationList and notify listener if exist so data can be updated
                removeFromCache(this.locationList.get(position));
                // The cache entry is removed first because it needs the location object.
                this.locationList.remove(position);
                //TODO should we support deleting all, maybe we need to let default beside gps
                handleEmptyList();

                notifyDataSetChanged(); //instead of notifyItemRemoved() due locationItem === -1

                if (this.receiver != null) {
                    // The listener then saves the new first row, which changed if row 0 was
                    // deleted, and reloads data.
                    this.receiver.onWDTLocationChanged(); //notify listener that it has been dismissed
                }
            }
        }

        /**
         * Matches by equals and returns the first match, or -1 when absent.
         */
        public int getPositionForItem(WDTLocation addedLocation) {
            if (this.locationList.contains(addedLocation)) {
                for (int i = 0; i < locationList.size(); i++) {
                    if (this.locationList.get(i).equals(addedLocation)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Entries of newList are removed from oldList and then appended, so the saved list wins on
         * duplicates. [A, GPS] merged with [B, A] gives [GPS, B, A]. oldList is changed in place
         * and returned.
         */
        private List<WDTLocation> clearDuplicates(List<WDTLocation> oldList, List<WDTLocation> newList) {
            for (WDTLocation location : newList) {
                if (oldList.contains(location)) {
                    oldList.remove(location);
                }
            }

            oldList.addAll(newList);

            return oldList;
        }


        /**
         * Wires its listeners once at creation according to the row type; binding only updates
         * text and delete visibility.
         */
        public class LocationItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

            /**
             * Set from the row type at creation, since onBindViewHolder switches on it.
             */
            ViewType holderViewType;

            TextView textViewLocationName;
            SwipeLayout swipeLayout;
            RelativeLayout frontPart;

            private TextView layoutDelete; //view on which dismiss layout is set
            private ImageView imageViewHamburger;
            private ImageView imageViewDelete;


            /**
             * The add row gets only a click handler. GPS and location rows get a drag handle, a
             * select click, and for location rows a delete icon plus the delete panel behind it.
             */
            public LocationItemViewHolder(View itemView, ViewType viewType) {
                super(itemView);
                this.holderViewType = viewType;

                textViewLocationName = (TextView) itemView.findViewById(R.id.textViewLocationName);
                frontPart = (RelativeLayout) itemView.findViewById(R.id.frontPart);

                //if this is click on add new location
                if (this.holderViewType == ViewType.ADD_LOCATION_ITEM) {
                    frontPart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (receiver != null) {
                                receiver.onWDTAddLocationClicked();
                            }
                        }
                    });
                } else {
                    swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
                    imageViewHamburger = (ImageView) itemView.findViewById(R.id.imageViewHamburger);

                    // this is used to "move" locations list
                    imageViewHamburger.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A drag starts only on ACTION_DOWN, when no delete panel was open
                            // (canOpenNew closes one and returns false), and outside CLICK_WAIT.
                            // Returning true consumes every touch on the handle.
                            if (canOpenNew()
                                    && MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN
                                    && (lastClicked + CLICK_WAIT) < System.currentTimeMillis()) {

                                dragStartListener.onStartDrag(LocationItemViewHolder.this); //always only 1 you can drag
                                lastClicked = System.currentTimeMillis();
                            }
                            return true;
                        }
                    });

                    imageViewDelete = (ImageView) itemView.findViewById(R.id.imageViewRemoveCircle);

                    // The handle is tinted gray.
                    imageViewHamburger.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

                    // GPS rows cannot be deleted.
                    if (holderViewType == ViewType.LOCATION_GPS) {
                        imageViewDelete.setVisibility(View.INVISIBLE);
                    } else {

                        // The delete icon is tinted red.
                        imageViewDelete.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

                        //set to remove
                        if (getItemCount() > 2) { //more than just location and add item
                            imageViewDelete.setVisibility(View.VISIBLE);
                            imageViewDelete.setClickable(true);
                        } else {
                            imageViewDelete.setVisibility(View.INVISIBLE); //INVISIBLE set width always
                            imageViewDelete.setClickable(false);
                        }


                        this.imageViewDelete.setOnClickListener(new View.OnClickListener() { //set onClickListener on remove image

                            @Override
                            public void onClick(View v) {
                                if (canOpenNew()) { //this click now causes re-orders of views (when swiped), so use this to prevent.

                                    swipeLayout.open(); //animates open for layout with id R.id.backPartDelete

                                    // Kept so canOpenNew can close this panel and onItemDismiss
                                    // can tell whether it belongs to the removed row.
                                    openedForDelete = new WeakReference<>(swipeLayout);
                                }

                            }
                        });

                        layoutDelete = (TextView) itemView.findViewById(R.id.backPartDelete);

                        layoutDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The reference is dropped before dismissing, so onItemDismiss
                                // does not compare against a row being deleted.
                                if (openedForDelete != null) {
                                    openedForDelete.clear();
                                    openedForDelete = null;
                                }
                                onItemDismiss(LocationItemViewHolder.this); //delete the item
                            }
                        });


                    }
                    //set on selectionName click state selected
                    frontPart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A tap selects the row through the fragment's listener using its
                            // current adapter position; while a delete panel is open the first tap
                            // only closes it.
                            if (receiver != null && canOpenNew()) {
                                receiver.onWDTLocationClicked(LocationItemViewHolder.this.getAdapterPosition());
                            }
                        }
                    });

                    // Applies the ripple to the row's front part, using the normal and pressed
                    // drawables built in the adapter constructor.
                    RippleHelper.applyRipple(normalState, pressedDrawable, null, ContextCompat.getColor(getContext(), R.color.appv2_wdt_ripple_color), frontPart);
                }

            } //else nothing

            @Override
            public void onItemSelected() {
                // Called by the touch callback when a drag or swipe starts.
                frontPart.setPressed(true); //triggers pressed drawable
            }

            @Override
            public void onItemClear() {
                // Called by the touch callback in clearView when the gesture ends.
                frontPart.setPressed(false);
            }

            // closes a delete layout that is not closed and reports whether a new one may be opened
            private boolean canOpenNew() {
                // If a remembered panel still exists with status 1 or 2, it is closed and false is
                // returned, so the tap, drag or swipe that triggered the check is used only to
                // close it.
                if (openedForDelete != null && openedForDelete.get() != null) {
                    SwipeLayout swipeLayout = openedForDelete.get();
                    if (swipeLayout.getOpenStatus() == 2 || swipeLayout.getOpenStatus() == 1) {
                        swipeLayout.close();
                        return false;
                    }
                }
                return true;
            }

        }
    }

    /**
     * Records the first source and last target position of a drag and reports them as one drop
     * when the row is released.
     */
    private class LocationsItemTouchHelperCallback extends ItemTouchHelper.Callback {

        /**
         * Null between gestures; set on the first onMove of a drag.
         */
        private Integer fromPosition = null;
        private Integer toPosition = null;

        /**
         * Rows are moved, dropped and dismissed through this adapter.
         */
        private final WdtLocationsAdapter adapterReference;

        public LocationsItemTouchHelperCallback(WdtLocationsAdapter adapterReference) {
            this.adapterReference = adapterReference;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false; //false because we have set our own drag start on the hamburger image (specified drag point)
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Swiping is enabled globally; getMovementFlags limits it to location rows.
            return true;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            if (viewHolder.getItemViewType() != ViewType.ADD_LOCATION_ITEM.ordinal() || viewHolder.getItemViewType() != ViewType.LOCATION_GPS.ordinal()) {
                // Only rows given swipe flags can get here, which are location rows.
                this.adapterReference.onItemDismiss((WdtLocationsAdapter.LocationItemViewHolder) viewHolder);
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            int swipeFlags = 0;
            if (viewHolder.getItemViewType() == ViewType.LOCATION.ordinal()) { //only one view is swipe enabled
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlags = ItemTouchHelper.END;
                if (this.adapterReference.getItemCount() <= 2) { //there must be more than one location and add button
                    swipeFlags = 0;
                }

                // canOpenNew also closes an open delete panel, so asking for flags on a location
                // row can close one.
                boolean canOpenNew = ((WdtLocationsAdapter.LocationItemViewHolder) viewHolder).canOpenNew();
                return canOpenNew ? makeMovementFlags(dragFlags, swipeFlags) : makeMovementFlags(dragFlags, 0); //don't allow swipe
            }  else if ( viewHolder.getItemViewType() == ViewType.LOCATION_GPS.ordinal()) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                return makeMovementFlags(dragFlags, swipeFlags); //don't allow swipe
            }
            return 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

            // Moves that start on or land on the add row are refused, which keeps it last.
            if (source.getItemViewType() != ViewType.ADD_LOCATION_ITEM.ordinal() && target.getItemViewType() != ViewType.ADD_LOCATION_ITEM.ordinal()) {
                //remember last move
                this.adapterReference.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                // The start is fixed on the first step while the target tracks each step; dragging
                // row 2 up gives steps 2→1 and 1→0, so the drop is reported as (2, 0) and changes
                // the selection.
                if (fromPosition == null) {
                    fromPosition = source.getAdapterPosition();
                }
                this.toPosition = target.getAdapterPosition();

                return true; // return true to indicate that the item was moved
            } else { //otherwise return false
                return false; // return false to indicate that the item was NOT moved
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Highlights the row for every non-idle state, drag or swipe.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The base class resets the row's view before it is unhighlighted.
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }

            // Both are set only if onMove ran, so a swipe or a drag released without moving
            // reports no drop.
            if (this.fromPosition != null && this.toPosition != null) {
                this.adapterReference.onItemDrop(fromPosition, toPosition);
            }
            // Reset so the next drag starts fresh.
            this.toPosition = null;
            this.fromPosition = null;

        }
    }
}
