/*
 * Compact weather badge: an icon next to a temperature label, filled from the cached data of
 * whichever weather provider has a display block. The provider is fixed at construction by
 * checking AccuWeather, then WSI, then WDT, with UNKNOWN as the fallback. refreshWeatherIcon
 * starts a load with this view as listener, and both the success and failure callbacks redraw from
 * the cache, so the badge shows the last cached values or hides when there are none.
 * showWeatherScreen opens WeatherActivity for the same provider.
 */
package com.garrotor.droid.journalcourier.v2.weather;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherData;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.WDTUnitConvertBuilder;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTWeatherData;
import com.garrotor.droid.journalcourier.v2.wsiweather.WsiForecast;

public class WeatherIconView extends CssLinearLayout
        implements WeatherDataListener {

    private CssTextView textCurrentCondTemperature;
    private CssImageView imgCurrentCondWeather;

    /**
     * UNKNOWN means no provider block existed; the badge then hides, starts no load and opens no
     * screen.
     */
    public enum WeatherProvider {
        UNKNOWN,
        ACCUWEATHER,
        WSI,
        WDT
    }
    /**
     * Assigned only in initialize, so it does not follow blocks that appear or vanish later.
     */
    private WeatherProvider provider;

    public WeatherIconView(Context context) {
        super(context);
        initialize();
    }

    public WeatherIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * The order of checks sets the priority: with both AccuWeather and WDT blocks present,
     * AccuWeather is used.
     */
    private void initialize() {
        if (VerveApplication.getInstance().getCAPI().getAccuWeatherBlock() != null) {
            provider = WeatherIconView.WeatherProvider.ACCUWEATHER;
        } else {
            if (VerveApplication.getInstance().getCAPI().getWsiForecastBlock() != null) {
                provider = WeatherIconView.WeatherProvider.WSI;
            } else {
                if (VerveApplication.getInstance().getCAPI().getWDTForecastBlock() != null) {
                    provider = WeatherIconView.WeatherProvider.WDT;
                } else {
                    provider = WeatherIconView.WeatherProvider.UNKNOWN;
                }
            }
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Weather icon
        imgCurrentCondWeather = new CssImageView(getContext());
        imgCurrentCondWeather.setId(VerveUtils.generateViewId());

        // The icon is a 30dp square placed before the temperature label.
        addView(imgCurrentCondWeather, new LayoutParams(VerveUtils.pixFromDip(30, getContext()), VerveUtils.pixFromDip(30, getContext())));
        imgCurrentCondWeather.setElement(CSSElement.createWithClass("imageView", "weather-icon"));

        // Temperature
        boolean primaryIsDark = VerveUtils.isColorDark(getResources().getColor(R.color.appv2_primary));
        textCurrentCondTemperature = new CssTextView(getContext());
        textCurrentCondTemperature.setId(VerveUtils.generateViewId());
        textCurrentCondTemperature.setPadding(VerveUtils.pixFromDip(5, getContext()), 0, 0, 0);
        textCurrentCondTemperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textCurrentCondTemperature.setTextColor(getResources().getColor(primaryIsDark ? R.color.solid_white : R.color.solid_black));

        addView(textCurrentCondTemperature, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textCurrentCondTemperature.setElement(CSSElement.createWithClass("label", "weather-temperature"));
        // Draws from whatever is already cached, so the badge may show or hide before any load has
        // run.
        refreshView();
    }

    public WeatherProvider getWeatherProvider() {
        return provider;
    }

    public void refreshWeatherIcon() {
        // Each load passes this view as listener, so the result arrives in onWeatherDataReady or
        // onWeatherDataFailed. UNKNOWN starts nothing.
        switch (provider) {
            case ACCUWEATHER:
                VerveApplication.getInstance().getCAPI().loadAccuWeatherData(false, WeatherIconView.this);
                break;
            case WSI:
                VerveApplication.getInstance().getCAPI().loadWsiWeatherData(false, WeatherIconView.this);
                break;
            case WDT:
                VerveApplication.getInstance().getCAPI().loadWDTWeatherData(false, WeatherIconView.this);
                break;
        }
    }

    /**
     * Redraws from cached data only, without starting a load.
     */
    public void refreshWeatherIconFromCache() {
        refreshView();
    }

    @Override
    public void onWeatherDataReady() {
        refreshView();
    }

    @Override
    public void onWeatherDataFailed(Exception ex) {
        // A failed load still redraws, so older cached data stays visible, or the view hides if
        // nothing is cached.
        refreshView();
    }

    private void refreshView() {
        switch (provider) {
            case ACCUWEATHER:
                AccuWeatherData data = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();

                if (data == null) {
                    setVisibility(GONE);
                } else {

                    imgCurrentCondWeather.setImageDrawable(VerveUtils.getAccuWeatherSmallIcon(data.getCurrentCondWeatherIcon(), getContext()));
                    // AccuWeather and WSI share the same temperature format string.
                    textCurrentCondTemperature.setText(String.format(getResources().getString(R.string.accu_weather_temperature), data.getCurrentCondTemperature()));
                    setVisibility(VISIBLE);
                }
                break;
            case WSI:
                WsiForecast btData = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();

                if (btData == null) {
                    setVisibility(GONE);
                } else {
                    // Units mode 0 selects the Fahrenheit value; any other value selects Celsius.
                    int wsiDegMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
                    imgCurrentCondWeather.setImageDrawable(VerveUtils.getWsiWeatherIcon(btData.getIconCode(), getContext()));
                    textCurrentCondTemperature.setText(String.format(getResources().getString(R.string.accu_weather_temperature), (wsiDegMode == 0) ? btData.getTempF() : btData.getTempC()));
                    setVisibility(VISIBLE);
                }
                break;
            case WDT:
                WDTWeatherData wdtCachedData = VerveApplication.getInstance().getCAPI().getCachedWDTWeatherData();
                if (wdtCachedData == null) {
                    setVisibility(GONE);
                } else {
                    int wdtDegMode = SettingsManager.getInstance().getWDTWeatherUnitsMode();
                    if (wdtCachedData.getWdtCurrentForecast() != null) {
                        String iconCodeStr = wdtCachedData.getWdtCurrentForecast().getIcon_code();
                        // WDT needs both a non-empty icon code and a temperature. If either is
                        // missing, the current forecast is null, or the code is not an integer,
                        // visibility is left as it was rather than set to GONE.
                        if(!TextUtils.isEmpty(iconCodeStr) && !WDTWeatherData.isEmpty(wdtCachedData.getWdtCurrentForecast().getTemp())) {
                            try {
                                // For example, "12" parses to 12 and selects that icon; a
                                // non-numeric code throws and is only logged.
                                int iconCode = Integer.parseInt(iconCodeStr);
                                imgCurrentCondWeather.setImageDrawable(VerveUtils.getDefaultWdtWeatherIcon(iconCode, getContext()));
                                textCurrentCondTemperature.setText(WDTUnitConvertBuilder.toDegrees(getContext(), wdtCachedData.getWdtCurrentForecast().getTemp(), wdtDegMode));
                                setVisibility(VISIBLE);
                            } catch (NumberFormatException e) {
                                Logger.logDebug("WeatherIconView - WDT weather icon cannot be shown.");
                            }
                        }
                    }
                }
                break;
            // Reached for UNKNOWN.
            default:
                setVisibility(GONE);
                break;
        }
    }

    public void showWeatherScreen(Context context) {
        switch (provider) {
            case ACCUWEATHER:
            case WSI:
            case WDT:
                // No custom location is passed, so the screen opens for the provider alone.
                Intent weather = WeatherActivity.createIntent(provider, null, context);
                context.startActivity(weather);
                break;
        }
    }

    public CssImageView getWeatherImage() {
        return imgCurrentCondWeather;
    }

    public CssTextView getWeatherTemperature() {
        return textCurrentCondTemperature;
    }

}
