/*
 * Shows a weather forecast screen: a location header, a current-conditions panel, a tab area
 * (radar, daily or hourly) filled with child fragments, and a blurred background image made by a
 * loader. Resume and data callbacks funnel into refreshView, which reads cached forecast data and
 * rebuilds everything through createForecastScreen. When a pseudo URL is set, data, the starting
 * tab and the location lock come from that URL's query parameters instead of the forecast block's
 * static link. The selected tab and the current-panel mode survive recreation through the saved
 * state bundle and the savedState field. On tablets, both current panels and a separate radar map
 * are shown at once.
 */
package com.garrotor.droid.journalcourier.v2.wdt.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.wdt.WDTLocationTypeHandler;
import com.garrotor.droid.journalcourier.v2.wdt.WDTTabControl;
import com.garrotor.droid.journalcourier.v2.wdt.activities.WDTForecastLocationActivity;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.BlurBuilderLoader;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherDataCurrent;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherLocation;
import com.garrotor.droid.journalcourier.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WDTForecastFragment extends VerveWeatherFragment implements LoaderManager.LoaderCallbacks<Bitmap>,
        WDTRadarFragment.RadarFragmentInteractionListener {

    /**
     * Query parameter name read from static links to choose the starting tab.
     */
    private static final String SELECTED_TAB = "select";
    private static final String SPACE = " ";
    /**
     * Only one loader is used, so restartLoader/initLoader in createForecastScreen always target
     * this same id.
     */
    private static final int LOADER_ID = 0;
    /**
     * Bundle key that carries the background drawable id from createForecastScreen to
     * onCreateLoader.
     */
    private static final String LOADER_VALUE_KEY_ID = "icon_key";

    /**
     * Tab names exist only at source level; the values are plain strings compared against
     * lowercased query values and passed to WDTTabControl.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectedTab{
        String RADAR = "radar";
        String DAILY = "daily";
        String HOURLY = "hourly";
    }

    /**
     * Which current-conditions panel is shown: PRIMARY (temperature, sky, feels-like) or SECONDARY
     * (humidity, dew point, wind, pressure). Saved by ordinal, so reordering the constants changes
     * what restored states mean.
     */
    private enum CurrentForecastViewType{
        PRIMARY,
        SECONDARY
    }

    private final String SAVED_STATE_SELECTED_TAB = "SAVED_STATE_SELECTED_TAB";
    private final String SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE = "SAVED_STATE_VIEW_TYPE";

    /**
     * Units mode captured when the view is built; onVResume compares it with the setting to decide
     * whether a redraw is needed.
     */
    private int degreesMode;
    private WDTWeatherData forecast;
    private View contentView;
    private View contentScrollContainer;
    private LinearLayout forecastContainer;
    private TextView forecastEmpty;

    private ImageView bgView = null;
    private RelativeLayout rootView = null;

    private WDTTabControl wdtTabControl;
    private EventLogger eventLogger;
    private WDTLocationTypeHandler locationTypeHandler;

    /**
     * Pending tab name applied to the tab control the next time createForecastScreen runs; it is
     * not read back from the control.
     */
    private String savedState;
    private CurrentForecastViewType currentForecastViewType = CurrentForecastViewType.PRIMARY;
    /**
     * Value of the pseudo URL's "dest" parameter, set in onVResume and checked by the location
     * click listener to block location changes when it is "lock".
     */
    private String locationTypeForPseudo;

    private WDTControlListener listener = new WDTControlListener();

    /**
     * True for LARGE screens and up, decided once in onVCreate; it changes the layout, the default
     * tab and whether a separate radar map is added.
     */
    private boolean isTablet = false;

    /**
     * Exact, case-sensitive match against the three tab names; an empty or unrecognised value
     * falls back to the tab from the static link, e.g. "Daily" is not matched and resolves through
     * readSelectedTab.
     */
    private void savedStateToSelectedTab(String state){
        if (TextUtils.isEmpty(state)){
            savedState = readSelectedTab();
            return;
        }
        switch (state){
            case SelectedTab.RADAR:
                savedState = SelectedTab.RADAR;
                break;
            case SelectedTab.DAILY:
                savedState = SelectedTab.DAILY;
                break;
            case SelectedTab.HOURLY:
                savedState = SelectedTab.HOURLY;
                break;
            default:
                savedState = readSelectedTab();
                break;
        }

    }

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        // The event logger is fetched here, so methods that may run earlier (readSelectedTab) have
        // to fetch it themselves.
        super.onVCreate(savedInstanceState);
        eventLogger = VerveApplication.getInstance().getEventLogger();
        locationTypeHandler = new WDTLocationTypeHandler();

        VerveUtils.ScreenSize screenSize = VerveUtils.getScreenSize(getContext());
        // Relies on ScreenSize constants being ordered by size so that every value from LARGE
        // upward counts as a tablet.
        isTablet = (screenSize.ordinal() >= VerveUtils.ScreenSize.LARGE.ordinal());
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Snapshot of the units setting; onVResume redraws only if it differs later.
        degreesMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();

        View fragmentView = inflater.inflate(R.layout.wdt_forecast_fragment, null);

        contentContainer = fragmentView.findViewById(R.id.contentContainer);
        contentScrollContainer = fragmentView.findViewById(R.id.contentScrollContainer);
        forecastContainer = (LinearLayout) fragmentView.findViewById(R.id.forecastContainer);
        forecastEmpty = (TextView) fragmentView.findViewById(R.id.forecastEmpty);
        rootView = (RelativeLayout)fragmentView.findViewById(R.id.rootView);

        // Restoring happens before any forecast screen is built, so the restored tab lands in
        // savedState and is applied by createForecastScreen.
        if (savedInstanceState != null){
            if (savedInstanceState.containsKey(SAVED_STATE_SELECTED_TAB)){
                savedStateToSelectedTab(savedInstanceState.getString(SAVED_STATE_SELECTED_TAB));
            }

            if (savedInstanceState.containsKey(SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE)){
                // The stored int is an ordinal, so 0 maps to PRIMARY and 1 to SECONDARY; any other
                // number would be outside values().
                currentForecastViewType = CurrentForecastViewType.values()[savedInstanceState.getInt(SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE)];
            }
        }

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onVResume() {
        super.onVResume();

        // Read before the branches so a units change made while paused can be detected against
        // degreesMode.
        int checkDegreesMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();

        if (locationTypeHandler == null) {
            locationTypeHandler = new WDTLocationTypeHandler();
        }

        // A pseudo URL takes priority: its tab and "dest" values are read first so the screen
        // built after the load uses them, and a toast warns when a locked location lacks latitude
        // or longitude.
        if (!TextUtils.isEmpty(pseudoUrl)){//if we have pseudo url
            setContentShown(false);
            savedState = readSelectedTabForPseudoUrl(pseudoUrl);
            locationTypeForPseudo = readLocationTypeFromPseudoUtl(pseudoUrl);
            if (!hasLocationAttributes(pseudoUrl)){
                Toast.makeText(getContext(), getString(R.string.wdt_toast_location_attributes_missing), Toast.LENGTH_SHORT).show();
            }
            VerveApplication.getInstance().getCAPI().loadWDTWeatherData(true, this, pseudoUrl);
        } else if (VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData() == null) {
            // If not data known let's display progress view and download new data
            refreshData(true);
        } else if (isPaused && forecastContainer.getChildCount() != 0){
            if (degreesMode != checkDegreesMode) {
                degreesMode = checkDegreesMode;
                refreshView();
            }
        } else {
            // Just refresh forecast view with current forecasts (for example units could be changed)
            refreshView();
        }

        // The breaking news block is only looked up for the two host activities; in any other host
        // it stays null.
        DisplayBlock breakingNewsBlock = null;
        if (getActivity() instanceof NavigationActivity) {
            breakingNewsBlock = ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        } else if (getActivity() instanceof WeatherActivity) {
            breakingNewsBlock = ((WeatherActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock();
        }

        DisplayBlock block = VerveApplication.getInstance().getCAPI().getWDTForecastBlock();

        // block is dereferenced for its XML URL, so a forecast block must exist here.
        VerveApplication.getInstance().getCAPI().
                reportStaticLinking(block, null, block.getXmlUrl(), breakingNewsBlock);

        // Cleared last, after the branches above have used the paused state to choose their path.
        isPaused = false;
    }

    @Override
    public void onVPause() {
        super.onVPause();
        isPaused = true;
    }

    @Override
    public void onVActivityResult(int requestCode, int resultCode, Intent data) {
        super.onVActivityResult(requestCode, resultCode, data);

        // Matches the request code used when the location picker is started from the header click;
        // only the update result reloads, with the cache cleared.
        if (requestCode == SettingsActivity.CODE_CHANGE_WDT_WEATHER_LOCATION && resultCode == SettingsActivity.CODE_UPDATE_WDT_WEATHER_DATA){
            refreshData(true);
        }
    }

    @Override
    protected void refreshData(boolean clearCachedData) {
        // Content is hidden until onWeatherDataReady or onWeatherDataFailed triggers refreshView,
        // which shows it again.
        setContentShown(false);
        VerveApplication.getInstance().getCAPI().loadWDTWeatherData(clearCachedData, this, pseudoUrl);
    }

    @Override
    public void onWeatherDataFailed(Exception e) {
        // A failure still redraws: refreshView shows the empty message when no cached data exists,
        // or keeps showing older cached data if some is there.
        if (!isPaused && getActivity() != null && !getActivity().isFinishing()) {
            refreshView();
        }
    }

    @Override
    public void onWeatherDataReady() {
        // Skipped while paused or when the activity is gone or finishing; onVResume redraws later
        // in the paused case.
        if (!isPaused && getActivity() != null && !getActivity().isFinishing()) {
            refreshView();
        }
    }

    @Override
    protected void refreshView() {
        // Cleared first so the container never holds more than one forecast screen.
        forecastContainer.removeAllViews();

        // Pseudo URLs read from a separate cache from the regular forecast, so the two do not
        // overwrite each other.
        if (isPseudoUrl()){
            forecast = VerveApplication.getInstance().getCAPI().getCachedWDTPseudoWeatherData();
        } else {
            forecast = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();
        }

        if (forecast != null) {

            forecastContainer.addView(createForecastScreen(forecast));
            contentScrollContainer.setVisibility(View.VISIBLE);
            forecastEmpty.setVisibility(View.GONE);

        } else {
            contentScrollContainer.setVisibility(View.GONE);
            forecastEmpty.setVisibility(View.VISIBLE);
        }

        // Any host that is not a NavigationActivity is cast to WeatherActivity.
        if (getActivity() instanceof NavigationActivity) {
            ((NavigationActivity) getActivity()).refreshTitle();
        } else {
            ((WeatherActivity) getActivity()).refreshTitle();
        }

        setContentShown(true);
        // Reapplies the stored scroll offset as a top margin on the freshly shown layout.
        setOffsets(scrollableOffset);
    }

    /**
     * Builds a new forecast layout each call and stores it in contentView, which
     * setCurrentForecastView, setForecastViews and setTopViewsState then read. The defaults (-1
     * icon, empty sunrise/sunset, 0 offset) are what getWDTWeatherBG receives when data is
     * missing.
     */
    private View createForecastScreen(WDTWeatherData forecast) {
        int icon_code = -1;
        String sunrise = "";
        String sunset = "";
        double utcOffset = 0;

        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.wdt_forecast, null);
        wdtTabControl = (WDTTabControl) contentView.findViewById(R.id.wdtTabControl);

        // A tab read from a pseudo URL can be null, so it is replaced here by the static-link tab
        // before reaching the tab control.
        if (TextUtils.isEmpty(savedState)){
            savedState = readSelectedTab();
        }

        wdtTabControl.setSelectedTab(savedState);
        // Tab changes are routed to setForecastViews through the listener.
        wdtTabControl.setEventListener(listener);

        LinearLayout llTopRight = (LinearLayout)contentView.findViewById(R.id.wdt_forecast_topRight);
        // Regular and pseudo modes differ only in where the lock state comes from: the location
        // type handler or the "dest" value of the pseudo URL.
        if (!isPseudoUrl()){
            if (!hasLocationAttributes(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl())){
                Toast.makeText(getContext(), getString(R.string.wdt_toast_location_attributes_missing), Toast.LENGTH_SHORT).show();
            }
            llTopRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "lock" is compared case-insensitively; a locked location shows a toast
                    // instead of opening the picker.
                    if (locationTypeHandler.getLocationType().toLowerCase().equals("lock")){
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_location_locked), Toast.LENGTH_LONG).show();
                    } else {
                        // The result comes back through onVActivityResult, which reloads data when
                        // the location changed.
                        getActivity().startActivityForResult(WDTForecastLocationActivity.createIntent(getActivity(), WDTForecastLocationActivity.StartType.FROM_FORECAST, pseudoUrl), SettingsActivity.CODE_CHANGE_WDT_WEATHER_LOCATION);
                    }
                }
            });
        } else {
            llTopRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // locationTypeForPseudo is assigned in onVResume's pseudo branch, which runs
                    // before data for this screen is loaded.
                    if (locationTypeForPseudo.toLowerCase().equals("lock")){
                        Toast.makeText(getContext(), getString(R.string.wdt_toast_location_locked), Toast.LENGTH_LONG).show();
                    } else {
                        getActivity().startActivityForResult(WDTForecastLocationActivity.createIntent(getActivity(), WDTForecastLocationActivity.StartType.FROM_FORECAST, pseudoUrl), SettingsActivity.CODE_CHANGE_WDT_WEATHER_LOCATION);
                    }
                }
            });
        }


        // Top layout views
        bgView = (ImageView) contentView.findViewById(R.id.imageViewBackground);
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        WDTWeatherLocation weatherLocation = forecast.getLocation();
        StringBuilder stringBuilder = new StringBuilder();

        // Label rule: the region is appended only for US locations, otherwise the country; e.g.
        // city "Austin", region "TX", country "US" gives "Austin, TX", while city "Lyon", country
        // "FR" gives "Lyon, FR". Without a city the label asks the user to select a location.
        if (weatherLocation != null && !WDTWeatherData.isEmpty(weatherLocation.getCity())) {
            stringBuilder.append(weatherLocation.getCity());
            String state = weatherLocation.getRegion();
            String country = weatherLocation.getCountry();
            if (!WDTWeatherData.isEmpty(weatherLocation.getUtc_offset())) {
                utcOffset = weatherLocation.getUtc_offset();
            }

            if (!WDTWeatherData.isEmpty(state) && "US".equals(country)) {
                stringBuilder.append(", ").append(state);
            } else if (!WDTWeatherData.isEmpty(country)) {
                stringBuilder.append(", ").append(country);
            }
        } else {
            stringBuilder.append(getResources().getString(R.string.wdt_select_location));
        }

        TextView tvLocation = (TextView) contentView.findViewById(R.id.wdt_forecast_tvLocation);
        tvLocation.setText(stringBuilder.toString());

        ImageView imageViewLocationIcon = (ImageView) contentView.findViewById(R.id.wdt_forecast_ivLocation);
        imageViewLocationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        WDTWeatherDataCurrent weatherCurrent = forecast.getWdtCurrentForecast();

        if (weatherCurrent != null) {
            String iconCode = weatherCurrent.getIcon_code();

            // An unparsable icon code is logged and left at -1, so both the icon and the
            // background fall back to their handling of -1.
            if (!WDTWeatherData.isEmpty(iconCode)){
                try {
                    icon_code = Integer.parseInt(iconCode);
                } catch (NumberFormatException e){
                    eventLogger.logDebugWeather("WDTForecastFragment-createForecastScreen", "Cannot parse forecast icon code!");
                }
            }

            // Sunrise and sunset are taken only as a pair; if either is empty both stay empty.
            if (!WDTWeatherData.isEmpty(weatherCurrent.getSunrise()) && !WDTWeatherData.isEmpty(weatherCurrent.getSunset())) {
                sunrise = weatherCurrent.getSunrise();
                sunset = weatherCurrent.getSunset();
            }
            // The current panel is only built when current conditions exist.
            setCurrentForecastView(weatherCurrent, icon_code, currentForecastViewType);
        }

        int backgroundImage = VerveUtils.getWDTWeatherBG(icon_code, sunrise, sunset, utcOffset);
        Bundle bundle = new Bundle();
        bundle.putInt(LOADER_VALUE_KEY_ID, backgroundImage);
        if (bgView != null) {
            // Clears the old image so a previous background is not shown while the new blur loads.
            bgView.setImageDrawable(null);
        }
        Loader<Bitmap> loader = getLoaderManager().getLoader(LOADER_ID);
        // initLoader on an existing loader would keep its old arguments, so restartLoader is
        // needed to pass the new background id; initLoader is used only the first time.
        if (loader != null){
            getLoaderManager().restartLoader(LOADER_ID, bundle, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, bundle, this);
        }

        // Uses the control's selected tab, which was set from savedState above.
        setForecastViews(wdtTabControl.getSelectedTab());

        // Has no effect on phones; on tablets it adds the radar map next to the tab content.
        setRadarView();
        return contentView;
    }

    /**
     * On phones only one panel is shown and tapping toggles between PRIMARY and SECONDARY; the
     * chosen type is kept in currentForecastViewType, so it is saved and restored. On tablets both
     * panels are shown side by side and no toggle is attached.
     */
    private void setCurrentForecastView(final WDTWeatherDataCurrent weatherCurrent, final int iconCode, CurrentForecastViewType viewType){

        final FrameLayout currentForecastView = (FrameLayout) contentView.findViewById(R.id.currentForecastHolder);

        // Cleared before adding so repeated toggles replace the panel instead of stacking panels.
        if (currentForecastView.getChildCount() > 0){
            currentForecastView.removeAllViews();
        }

        if (isTablet){
            FrameLayout currentForecastViewSecondary = (FrameLayout) contentView.findViewById(R.id.currentForecastHolderSecondary);
            if (currentForecastView.getChildCount() > 0){
                currentForecastView.removeAllViews();
            }

            View view = setCurrentView(CurrentForecastViewType.PRIMARY, iconCode, weatherCurrent);
            currentForecastView.addView(view);

            view = setCurrentView(CurrentForecastViewType.SECONDARY, iconCode, weatherCurrent);
            currentForecastViewSecondary.addView(view);

        } else {
            View view = setCurrentView(viewType, iconCode, weatherCurrent);
            currentForecastView.addView(view);

            // The listener captures weatherCurrent and iconCode, so each toggle redraws from the
            // same data without reading the forecast again.
            currentForecastView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentForecastViewType == CurrentForecastViewType.PRIMARY){
                        currentForecastViewType = CurrentForecastViewType.SECONDARY;
                    } else {
                        currentForecastViewType = CurrentForecastViewType.PRIMARY;
                    }
                    setCurrentForecastView(weatherCurrent, iconCode, currentForecastViewType);
                }
            });
        }
    }

    /**
     * Inflates and fills one panel. PRIMARY leaves a field at its layout default when the value is
     * empty, while SECONDARY writes the "no data" string instead.
     */
    private View setCurrentView(CurrentForecastViewType viewType, int iconCode, WDTWeatherDataCurrent weatherCurrent){
        View view = null;
        switch (viewType){
            case PRIMARY:
                view = LayoutInflater.from(getContext()).inflate(R.layout.wdt_current_primary, null);

                TextView tvTemperature = (TextView) view.findViewById(R.id.wdt_forecast_tvTemperature);
                TextView tvPrognosis = (TextView) view.findViewById(R.id.wdt_forecast_tvSky);
                TextView tvFeelsLike = (TextView) view.findViewById(R.id.wdt_forecast_tvFeelsLike);
                ImageView ivNow = (ImageView) view.findViewById(R.id.wdt_forecast_ivNow);

                // The icon is always set, including for the -1 fallback code.
                ivNow.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(iconCode, getActivity()));
                if (!WDTWeatherData.isEmpty(weatherCurrent.getTemp())) {
                    tvTemperature.setText(WDTUnitConvertBuilder.toDegrees(getContext(), weatherCurrent.getTemp(), degreesMode));
                }

                if (!WDTWeatherData.isEmpty(weatherCurrent.getApparent_temp())) {
                    StringBuilder stringBuilder = new StringBuilder(getResources().getString(R.string.wdt_feels_like));
                    stringBuilder.append(SPACE).append(WDTUnitConvertBuilder.toDegrees(getContext(), weatherCurrent.getApparent_temp(), degreesMode));
                    tvFeelsLike.setText(stringBuilder.toString());
                }

                if (!WDTWeatherData.isEmpty(weatherCurrent.getWx())) {
                    tvPrognosis.setText(weatherCurrent.getWx());
                }
                break;
            case SECONDARY:
                view = LayoutInflater.from(getContext()).inflate(R.layout.wdt_current_secondary, null);

                TextView textViewWDTHumidity = (TextView) view.findViewById(R.id.textViewWDTHumidity);
                TextView textViewWDTDew = (TextView) view.findViewById(R.id.textViewWDTDew);
                TextView textViewWDTWind = (TextView) view.findViewById(R.id.textViewWDTWind);
                TextView textViewWDTPressure = (TextView) view.findViewById(R.id.textViewWDTPressure);

                if (!WDTWeatherData.isEmpty(weatherCurrent.getRh())) {
                    // Humidity is shown as the raw value followed by the percent string, e.g. 65
                    // followed by the percent string.
                    StringBuilder stringBuilder = new StringBuilder(String.valueOf(weatherCurrent.getRh())).append(getResources().getString(R.string.wdt_percent));
                    textViewWDTHumidity.setText(stringBuilder.toString());
                } else {
                    textViewWDTHumidity.setText(getResources().getString(R.string.wdt_no_data));
                }

                if (!WDTWeatherData.isEmpty(weatherCurrent.getDewp())) {
                    textViewWDTDew.setText(WDTUnitConvertBuilder.toDegrees(getContext(), weatherCurrent.getDewp(), degreesMode));
                } else {
                    textViewWDTDew.setText(getResources().getString(R.string.wdt_no_data));
                }

                // Wind needs both direction and speed; the direction is upper-cased and then the
                // speed converted for the units mode.
                if (!WDTWeatherData.isEmpty(weatherCurrent.getWnd_dir()) && !WDTWeatherData.isEmpty(weatherCurrent.getWnd_spd())) {
                    StringBuilder stringBuilder = new StringBuilder(weatherCurrent.getWnd_dir().toUpperCase());
                    stringBuilder.append(SPACE).append(WDTUnitConvertBuilder.toSpeed(getContext(), weatherCurrent.getWnd_spd(), degreesMode));
                    textViewWDTWind.setText(stringBuilder.toString());
                } else {
                    textViewWDTWind.setText(getResources().getString(R.string.wdt_no_data));
                }

                if (!WDTWeatherData.isEmpty(weatherCurrent.getSfc_press())) {
                    textViewWDTPressure.setText(WDTUnitConvertBuilder.toPressure(getContext(), weatherCurrent.getSfc_press(), degreesMode));
                } else {
                    textViewWDTPressure.setText(getResources().getString(R.string.wdt_no_data));
                }
                break;
        }
        return view;
    }

    @Override
    public void onVSaveInstanceState(Bundle outState) {
        super.onVSaveInstanceState(outState);

        if (wdtTabControl != null) {
            // The tab is saved only once the tab control exists; the panel type is always saved as
            // an ordinal and read back in onVCreateView.
            outState.putString(SAVED_STATE_SELECTED_TAB, wdtTabControl.getSelectedTab());
        }
        outState.putInt(SAVED_STATE_CURRENT_FORECAST_VIEW_TYPE, currentForecastViewType.ordinal());
    }

    @Override
    public void onNetworkStatusChanged(boolean isConnected) {
        // Reloads on reconnect without clearing the cache, only when the cached data checked here
        // is missing.
        if (isConnected && VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData() == null) {
            eventLogger.logDebugWeather("WDTForecastFragment-onNetworkStatusChanged", "Network status changed - refresh data.");
            refreshData(false);
        }
    }

    /**
     * Forwards tab selections from the tab control to setForecastViews, which swaps the child
     * fragment.
     */
    private class WDTControlListener implements WDTTabControl.WDTTabControlEvents {
        @Override
        public void onTabEvent(String selectedTab) {
            setForecastViews(selectedTab);
        }
    }

    /**
     * Adds forecast fragment to screen
     * @param selectedTab tab which is currently selected
     */
    private void setForecastViews(String selectedTab){

        // Does nothing until a forecast screen has been built, since the target layout lives
        // inside contentView.
        if (forecastContainer == null || contentView == null) return;

        if(!isTablet) {
            // On phones the top views are shown again, undoing any hiding done by onMapResize
            // while a radar tab was open.
            setTopViewsState(true);
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
        Fragment destinationFragment = createFragment(selectedTab);

        // replace removes the previous tab fragment from the content area, so only one tab
        // fragment is attached there.
        trans.replace(R.id.layoutWDTContent, destinationFragment);
        trans.commit();
    }

    private void setRadarView(){
        // Runs only on tablets, where the map has its own area separate from the tab content.
        if (!isTablet || forecastContainer == null || contentView == null) return;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);
        WDTRadarFragment destinationFragment = new WDTRadarFragment();

        destinationFragment.setRadarFragmentInteractionListener(this);
        destinationFragment.setPseudoUrl(pseudoUrl);
        trans.replace(R.id.layoutWDTMap, destinationFragment);
        trans.commit();
    }

    /**
     * Daily and hourly share one list fragment type that receives the tab name and the current
     * forecast; radar gets this fragment as its resize listener. Any other name leaves the result
     * null.
     */
    private Fragment createFragment(String selectedTab) {
        VerveFragment fragment = null;
        switch (selectedTab) {
            case SelectedTab.DAILY:
            case SelectedTab.HOURLY:
                fragment = new WDTForecastListFragment();
                ((WDTForecastListFragment)fragment).setInstance(selectedTab, forecast);
                break;
            case SelectedTab.RADAR:
                fragment = new WDTRadarFragment();
                ((WDTRadarFragment)fragment).setRadarFragmentInteractionListener(this);
                break;
        }
        return fragment;
    }

    public String getSelectedTab(){
        // Returns an empty string until a forecast screen has created the tab control.
        return wdtTabControl != null ? wdtTabControl.getSelectedTab() : "";
    }

    public void setSelectedTab(String tab){
        // Only records the tab; it takes effect when createForecastScreen runs next.
        savedStateToSelectedTab(tab);
    }

    /**
     * Phones hide or show just the current panel and the location header; tablets toggle the top
     * area, the panel and the tab content area together.
     */
    private void setTopViewsState(boolean visible){
        if (contentView == null) {
            eventLogger.logDebugWeather("WDTForecastFragment-setTopViewsState",
                    "Cannot set top views state - contentView is null!");
        }

        if (!isTablet){
            if (visible){
                contentView.findViewById(R.id.currentForecastHolder).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.wdt_forecast_topRight).setVisibility(View.VISIBLE);
            } else {
                contentView.findViewById(R.id.currentForecastHolder).setVisibility(View.GONE);
                contentView.findViewById(R.id.wdt_forecast_topRight).setVisibility(View.GONE);
            }

        } else {
            if (visible){
                contentView.findViewById(R.id.wdt_forecast_top).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.wdt_forecast_panel).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.layoutWDTContent).setVisibility(View.VISIBLE);
            } else {
                contentView.findViewById(R.id.wdt_forecast_top).setVisibility(View.GONE);
                contentView.findViewById(R.id.wdt_forecast_panel).setVisibility(View.GONE);
                contentView.findViewById(R.id.layoutWDTContent).setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void refreshWeatherData() {

    }

    @Override
    public void onMapResize(boolean isMapResized) {
        // A resized map hides the top views so the map gets the space, and restoring it shows them
        // again.
        setTopViewsState(!isMapResized);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // The drawable id comes from the bundle built in createForecastScreen.
        return new BlurBuilderLoader(getContext(), args.getInt(LOADER_VALUE_KEY_ID));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        if (bgView != null) {
            // The blurred bitmap is applied only if the background view exists.
            bgView.setImageBitmap(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    @Override
    protected void setOffsets(int offsetY){
        // The offset becomes the root layout's top margin; other margins are reset to 0.
        if (rootView != null){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
            params.setMargins(0, offsetY, 0, 0);
            rootView.setLayoutParams(params);
            rootView.requestLayout();
        }
    }

    /**
     * Reads the "select" parameter from the forecast block's static link. A missing block, URL or
     * parameter ends in a NullPointerException (a null tab fails in determinateSelectedTab) and
     * yields the default: DAILY on tablets, RADAR on phones.
     */
    private String readSelectedTab(){
        String selectedTab;
        try{
            String tab = Uri.parse(VerveApplication.getInstance().getCAPI().getWDTForecastBlock().getXmlUrl()).getQueryParameter
                    (SELECTED_TAB);
            selectedTab = determinateSelectedTab(tab);
        } catch (NullPointerException e){
            // This can run before onVCreate, e.g. through setSelectedTab, so the logger may still
            // need fetching.
            if (eventLogger == null){
                eventLogger = VerveApplication.getInstance().getEventLogger();
            }
            eventLogger.logDebugWeather("WDTForecastFragment-readDefaultSelectedTab",
                    "Cannot parse \"select\" from WDT static link! Setting default.");
            selectedTab = isTablet ? SelectedTab.DAILY : SelectedTab.RADAR;
        }
        return selectedTab;
    }

    private String readSelectedTabForPseudoUrl(String url){
        String selectedTab;
        try{
            // Html.fromHtml turns HTML entities such as &amp; back into plain characters before
            // the URL is parsed, so query separators are seen correctly.
            String tab = Uri.parse(Html.fromHtml(url).toString()).getQueryParameter
                    (SELECTED_TAB);
            selectedTab = determinateSelectedTab(tab);
        } catch (NullPointerException e){
            eventLogger.logDebugWeather("WDTForecastFragment-readSelectedTabForPseudoUrl",
                    "Cannot parse \"select\" from WDT static link! Setting default.");
            // Unlike readSelectedTab, a missing value yields null here; createForecastScreen then
            // falls back to the static-link tab.
            selectedTab = null;
        }
        return selectedTab;
    }

    /**
     * Maps the "dest" parameter, case-insensitively, to "current", "priority" or "lock"; unknown
     * values and a missing parameter (null causing a NullPointerException) both become "current".
     */
    private String readLocationTypeFromPseudoUtl(String url){
        String mLocationType;
        try{
            String locType = Uri.parse(Html.fromHtml(url).toString()).getQueryParameter
                    ("dest");
            switch (locType.toLowerCase()){
                case "current":
                    mLocationType = "current";
                    break;
                case "priority":
                    mLocationType = "priority";
                    break;
                case "lock":
                    mLocationType = "lock";
                    break;
                default:
                    mLocationType = "current";
                    eventLogger.logDebugWeather("WDTLocationTypeHandler-readLocationType",
                            "Invalid value for \"dest\" in WDT static link! Setting default.");
                    break;
            }
        } catch (NullPointerException e){
            mLocationType = "current";
            eventLogger.logDebugWeather("WDTLocationTypeHandler-readLocationType",
                    "Cannot parse \"dest\" from WDT static link! Setting default.");
        }
        return mLocationType;
    }

    /**
     * Determinate selected tab:
     * Tablet: RADAR||DAILY -> DAILY, HOURLY -> HOURLY, default: DAILY
     * Device: DAILY -> DAILY, HOURLY -> HOURLY, default: RADAR
     * @return SelectedTab
     */
    private String determinateSelectedTab(String tab){
        String result;
        // Lowercases first, so "HOURLY" maps to hourly; on a tablet "radar" maps to daily, since
        // the radar is shown in its own area. A null tab throws, which the callers catch.
        switch (tab.toLowerCase()){
            case SelectedTab.DAILY:
                result = SelectedTab.DAILY;
                break;
            case SelectedTab.HOURLY:
                result = SelectedTab.HOURLY;
                break;
            case SelectedTab.RADAR:
                result = isTablet ? SelectedTab.DAILY : SelectedTab.RADAR;
                break;
            default:
                result = isTablet ? SelectedTab.DAILY : SelectedTab.RADAR;
                eventLogger.logDebugWeather("WDTForecastFragment-determinateSelectedTab",
                        "Invalid value for \"select\" in WDT static link! Setting default.");
                break;
        }
        return result;
    }

    /**
     * Returns false only when "dest" is "lock" and latitude or longitude is missing; e.g.
     * dest=lock with only latitude gives false, while dest=current with no coordinates gives true.
     */
    private boolean hasLocationAttributes(String url){
        String mUrl;
        boolean hasAtrs = false;
        if (readLocationTypeFromPseudoUtl(url).equals("lock")){
            mUrl = Uri.parse(Html.fromHtml(url).toString()).getQueryParameter("latitude");
            if (mUrl == null) return hasAtrs;
            mUrl = Uri.parse(Html.fromHtml(url).toString()).getQueryParameter("longitude");
            if (mUrl == null) return hasAtrs;
        }
        hasAtrs = true;
        return hasAtrs;
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();
        if (wdtTabControl != null) {
            // Detaches the tab listener from the control when the fragment is destroyed.
            wdtTabControl.recycleEventListener();
        }
    }
}
