/*
 * Shows a weather forecast read from the CAPI cache: a header with current conditions and, below
 * it, grids of daily forecast cells. On resume, if nothing is cached, it asks the CAPI to load
 * data with this fragment as the callback target; otherwise it rebuilds the screen straight from
 * the cache. refreshData hides the content, and onWeatherDataReady or onWeatherDataFailed later
 * call refreshView, which rebuilds everything through createForecastScreen and
 * addDailyForecastGrid. The shared degreesMode field picks Fahrenheit (0) or Celsius for every
 * temperature. Tapping the location area opens a picker, and a matching activity result forces a
 * reload that clears the cache.
 */
package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WsiForecastFragment extends VerveWeatherFragment {

	private View contentScrollContainer;
	private LinearLayout forecastContainer;
	private TextView forecastEmpty;

	/**
	 * Unit selector snapshot: 0 means Fahrenheit and any other value means Celsius. It is read
	 * from SettingsManager in onVCreateView and re-read in onVResume, so a settings change only
	 * shows after one of those points.
	 */
	private int degreesMode;

	@Override
	public void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		// Keeps this instance, and so degreesMode, across configuration changes such as rotation;
		// onVCreateView still runs again and rebinds every view field.
		setRetainInstance(true);
	}

	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		degreesMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();

		View view = inflater.inflate(R.layout.wsi_forecast_fragment, null);

		// progressContainer, contentContainer, forecastScrollView and scrollableOffset are
		// inherited fields, not declared in this class.
		progressContainer = view.findViewById(R.id.progressContainer);
		contentContainer = view.findViewById(R.id.contentContainer);
		contentScrollContainer = view.findViewById(R.id.contentScrollContainer);
		forecastContainer = (LinearLayout) view.findViewById(R.id.forecastContainer);
		forecastEmpty = (TextView) view.findViewById(R.id.forecastEmpty);
        forecastScrollView = (ScrollView) view.findViewById(R.id.forecastScrollView);

        // Must follow the forecastScrollView lookup, because setOffsets does nothing while that
        // field is null.
        setOffsets(scrollableOffset);

		return view;
	}

	public void onVResume() {
		super.onVResume();

		// With no cached forecast, load without clearing the cache; the callbacks then rebuild the
		// view.
		if (VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData() == null) {
			refreshData(false);
        } else if(isPaused && forecastContainer.getChildCount() != 0) {
            // Need switch view between degree modes
            if ( degreesMode != SettingsManager.getInstance().getWsiWeatherUnitsMode() ) {
                // Both branches rebuild; this one first adopts the new unit setting so the rebuilt
                // cells use it. The case applies when resuming from a pause with a screen already
                // built.
                degreesMode = SettingsManager.getInstance().getWsiWeatherUnitsMode();
                refreshView();
            } else {
                refreshView();
            }
        } else {
			// Cached data but not returning from a pause with built views, e.g. the first resume
			// after the view was created.
			refreshView();
		}
		
		// Stays null when the host is neither NavigationActivity nor WeatherActivity.
		DisplayBlock newsBarBlock = null;
		
		if ( getActivity() instanceof NavigationActivity ) {
			newsBarBlock = ( ( NavigationActivity ) getActivity() ).getVisibleBreakingNewsBarDisplayBlock();
		} else if ( getActivity() instanceof WeatherActivity ) {
			newsBarBlock = ( ( WeatherActivity ) getActivity() ).getVisibleBreakingNewsBarDisplayBlock();
		}
		
		DisplayBlock forecastBlock = VerveApplication.getInstance().getCAPI().getWsiForecastBlock();
		
		// Reports the forecast block and its XML URL together with whichever breaking-news bar
		// block is visible.
		VerveApplication.getInstance().getCAPI().reportStaticLinking(forecastBlock, null, forecastBlock.getXmlUrl(), newsBarBlock);
		
		// Cleared only after the branch above, so that branch still sees the value set by
		// onVPause.
		isPaused = false;
	}

	public void onVPause() {
		super.onVPause();
		isPaused = true;
	}

	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		super.onVActivityResult(requestCode, resultCode, data);

		// Reload only when the location picker started from createForecastScreen returns the
		// update code; passing true discards the old cached forecast.
		if (requestCode == SettingsActivity.CODE_CHANGE_WSI_WEATHER_LOCATION && resultCode == SettingsActivity.CODE_UPDATE_WSI_WEATHER_DATA) {
			refreshData(true);
		}
	}

	protected void refreshData(boolean clearCachedData) {
        // Content stays hidden until a callback calls refreshView, which shows it again.
        setContentShown(false);

		// This fragment is the callback target, and the result arrives through onWeatherDataReady
		// or onWeatherDataFailed.
		VerveApplication.getInstance().getCAPI().loadWsiWeatherData(clearCachedData, this);
	}

	
	@Override
	public void onWeatherDataFailed(Exception ex) {
        // The load can finish after the fragment has lost its activity; refreshView needs one for
        // inflation and the title refresh.
        if (getActivity() != null) {
            // A failure still rebuilds, showing any forecast that remains cached or else the empty
            // message.
            refreshView();
        }
	}

	@Override
	public void onWeatherDataReady() {
        if (getActivity() != null) {
            refreshView();
        }
	}

	protected void refreshView() {

        // Rebuilds from the cache alone, so it is safe to call repeatedly. Any host that is not a
        // NavigationActivity is cast to WeatherActivity for the title refresh, so the fragment
        // must live in one of those two.
        setContentShown(true);

		// Clears the previous screen so each refresh replaces it rather than stacking a second
		// copy.
		forecastContainer.removeAllViews();

		WsiForecast forecast = VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData();
		if (forecast != null) {
			forecastContainer.addView(createForecastScreen(forecast));

			contentScrollContainer.setVisibility(View.VISIBLE);
			forecastEmpty.setVisibility(View.GONE);
		} else {
			// No cached forecast: hide the scrolling content and show the empty text instead.
			contentScrollContainer.setVisibility(View.GONE);
			forecastEmpty.setVisibility(View.VISIBLE);
		}

		// Refresh Title
		if ( getActivity() instanceof NavigationActivity ) {
			( ( NavigationActivity ) getActivity() ).refreshTitle();
		} else {
			( ( WeatherActivity ) getActivity() ).refreshTitle();
		}
		
        setContentShown(true);
	}

	/**
	 * Inflates the tablet or phone layout and fills the header fields from the forecast, with
	 * temperatures following degreesMode. It then hands the grid container to
	 * addDailyForecastGrid.
	 */
	private View createForecastScreen(final WsiForecast forecast) {

		View view = LayoutInflater.from(getActivity()).inflate(
				(VerveUtils.isTablet() ? R.layout.tablet_wsi_forecast : R.layout.wsi_forecast), null);

		if (VerveUtils.isTablet()) {
			// Set background
			BitmapDrawable bgOrg =(BitmapDrawable)VerveUtils.getWsiWeatherBG(forecast.getIconCode
                    (), forecast.isDay(), getActivity());

                    int w = bgOrg.getBitmap().getWidth();
            int h = bgOrg.getBitmap().getHeight();
            int full_w = VerveUtils.getScreenWidth(getActivity());
            // Scales the height by the same factor as the width to keep the aspect ratio; e.g. an
            // 800x600 image on a 1200 px wide screen gives full_h = 600 * 1.5 = 900.
            int full_h = (int)(h * ((float)full_w/w));

            int dip200 = VerveUtils.pixFromDip(200, getActivity());

            Bitmap scaled = Bitmap.createScaledBitmap(bgOrg.getBitmap(),full_w, full_h, false);

            // Keeps only the top strip, 200 dp high, at full width. Bitmap.createBitmap throws
            // IllegalArgumentException if the scaled height is smaller than that strip.
            Bitmap croped = Bitmap.createBitmap(scaled,
                                0,
                                0,
                                full_w,
                                dip200);

			BitmapDrawable background = new BitmapDrawable(getResources(), croped);
			// TOP gravity draws the strip at its own size at the top of the view instead of
			// stretching it over the whole screen.
			background.setGravity(Gravity.TOP);

			view.setBackgroundDrawable(background);
		}

		LinearLayout llTopRight = (LinearLayout) view.findViewById(R.id.wsi_forecast_topRight);
		// The request code sent here is the one onVActivityResult checks before reloading.
		llTopRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = WsiForecastLocationActivity.createIntent(getActivity());
				startActivityForResult(intent, SettingsActivity.CODE_CHANGE_WSI_WEATHER_LOCATION);
			}
		});

		String location_name = forecast.getCityName();
		String state = forecast.getStateAbbr();
        // The state is appended only when non-empty; e.g. city "Avon" with state "OH" gives "Avon,
        // OH", while an empty state leaves just "Avon".
        if (state != null && !state.equals("")) location_name = location_name + ", " + state;
		TextView tvLocation = (TextView) view.findViewById(R.id.wsi_forecast_tvLocation);
		tvLocation.setText(location_name);

		ImageView ivNow = (ImageView) view.findViewById(R.id.wsi_forecast_ivNow);
		ivNow.setImageDrawable(VerveUtils.getWsiWeatherIcon(forecast.getIconCode(), getActivity()));

		TextView tvTemparture = (TextView) view.findViewById(R.id.wsi_forecast_tvTemperature);
		tvTemparture.setText( degreesMode == 0 ?
                                                String.valueOf(forecast.getTempF()) + getString(R.string.weather_unit_fahrenheit) :
                                                String.valueOf(forecast.getTempC()) + getString(R.string.weather_unit_celsius));


		TextView tvFeelsLike = (TextView) view.findViewById(R.id.wsi_forecast_tvFeelsLike);
		// Tablets prefix the feels-like value with its label; phones show only the number and
		// unit.
		if (VerveUtils.isTablet()) {
			tvFeelsLike.setText( degreesMode == 0 ?
					    		 getString(R.string.feels_like) + " " +forecast.getFeelsLikeF() + getString(R.string.weather_unit_fahrenheit) :
					    		 getString(R.string.feels_like) + " " +forecast.getFeelsLikeC() + getString(R.string.weather_unit_celsius));
		} else {
			tvFeelsLike.setText( degreesMode == 0 ?
                                               String.valueOf(forecast.getFeelsLikeF()) + getString(R.string.weather_unit_fahrenheit) :
                                               String.valueOf(forecast.getFeelsLikeC()) + getString(R.string.weather_unit_celsius));
		}

		TextView tvHumidity = (TextView) view.findViewById(R.id.wsi_forecast_tvHumidity);
		tvHumidity.setText(String.format(getString(R.string.humidity_), forecast.getHumidity()));

		TextView tvWind = (TextView) view.findViewById(R.id.wsi_forecast_tvWind);
		// A direction is shown only when the speed is non-zero and a cardinal direction is
		// present; otherwise the speed-only format is used, e.g. "0" for calm.
		if ( ( forecast.getWndSpdMph() != 0 ) && !forecast.getWndDirCardinal().equals("") ) {
			tvWind.setText(String.format(getString(R.string.wind_direction_at_speed_mph), forecast.getWndDirCardinal(), forecast.getWndSpdMph()));
		} else {
			tvWind.setText( String.format( getString( R.string.wind_speed_mph ), forecast.getWndSpdMph() ) );
		}

        TextView tvPrecip = (TextView) view.findViewById(R.id.wsi_forecast_tvPrecip);
        // An empty precipitation string shows the "none" text rather than a blank value in the
        // format.
        if(forecast.getPrecip().equals("")) {
            tvPrecip.setText(getString(R.string.precipitation_none));
        } else {
            tvPrecip.setText(String.format(getString( R.string.precipitation_ ), forecast.getPrecip()));
        }

		TextView tvPrognosis = (TextView) view.findViewById(R.id.wsi_forecast_tvPrognosis);
		// This view may be absent from the inflated layout, so it is filled only when found.
		if (null != tvPrognosis) {
			tvPrognosis.setText(forecast.getSky());
		}

		LinearLayout gridContainer = (LinearLayout) view.findViewById(R.id.wsi_forecast_grid);
		addDailyForecastGrid(gridContainer, forecast);

		return view;
	}

	/**
	 * Splits the daily list into full rows of fixed width: tablet landscape uses 4 columns for up
	 * to 2 rows (8 days), tablet portrait 3 columns for up to 3 rows (9 days), and phones 5
	 * columns for up to 2 rows (10 days). A row is added only when the list has enough days to
	 * fill it; e.g. 7 days on a phone show one row of 5, and the other 2 are not shown. Each row
	 * is followed by a 1 px divider, and tablet dividers add a 23 dp bottom margin.
	 */
	private void addDailyForecastGrid(LinearLayout container, WsiForecast forecast) {

		if (VerveUtils.isTablet()) {

			// 2 is Configuration.ORIENTATION_LANDSCAPE.
			if (getResources().getConfiguration().orientation == 2) {
				// Landscape
				if (forecast.getDailyForecast().size() >= 4) {

					// four columns
					List<WsiForecastDay> forecasts1 = forecast.getDailyForecast().subList(0, 4);
					GridView gridForeDays1 = new GridView(getActivity());
					// Disabled so the cells are display only and do not react to touch.
					gridForeDays1.setEnabled(false);
					gridForeDays1.setNumColumns(4);
					gridForeDays1.setVerticalSpacing(1);
					gridForeDays1.setHorizontalSpacing(1);
					// The 1 px spacing lets this grey background show through as lines between the
					// cells.
					gridForeDays1.setBackgroundColor(Color.rgb(133, 133, 133));
					gridForeDays1.setAdapter(new DayWeatherAdapter(forecasts1));
					container.addView(gridForeDays1);

					View line1 = new View(getActivity());
					LinearLayout.LayoutParams params_line1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					params_line1.setMargins(0, 0, 0, VerveUtils.pixFromDip(23, getActivity()));
					line1.setLayoutParams(params_line1);
					line1.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line1);
				}

				// Second landscape row, days 4 to 7, added only when 8 days are available.
				if (forecast.getDailyForecast().size() >= 8) {

					// four columns
					List<WsiForecastDay> forecasts2 = forecast.getDailyForecast().subList(4, 8);
					GridView gridForeDays2 = new GridView(getActivity());
					gridForeDays2.setEnabled(false);
					gridForeDays2.setNumColumns(4);
					gridForeDays2.setVerticalSpacing(1);
					gridForeDays2.setHorizontalSpacing(1);
					gridForeDays2.setBackgroundColor(Color.rgb(133, 133, 133));
					gridForeDays2.setAdapter(new DayWeatherAdapter(forecasts2));
					container.addView(gridForeDays2);

					View line2 = new View(getActivity());
					LinearLayout.LayoutParams params_line2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					params_line2.setMargins(0, 0, 0, VerveUtils.pixFromDip(23, getActivity()));
					line2.setLayoutParams(params_line2);
					line2.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line2);
				}

			} else {
				// Portrait
				if (forecast.getDailyForecast().size() >= 3) {

					// three columns
					List<WsiForecastDay> forecasts1 = forecast.getDailyForecast().subList(0, 3);
					GridView gridThreeDays1 = new GridView(getActivity());
					gridThreeDays1.setEnabled(false);
					gridThreeDays1.setNumColumns(3);
					gridThreeDays1.setVerticalSpacing(1);
					gridThreeDays1.setHorizontalSpacing(1);
					gridThreeDays1.setBackgroundColor(Color.rgb(133, 133, 133));
					gridThreeDays1.setAdapter(new DayWeatherAdapter(forecasts1));
					container.addView(gridThreeDays1);

					View line1 = new View(getActivity());
					LinearLayout.LayoutParams params_line1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					params_line1.setMargins(0, 0, 0, VerveUtils.pixFromDip(23, getActivity()));
					line1.setLayoutParams(params_line1);
					line1.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line1);

				}

				// Second portrait row, days 3 to 5.
				if (forecast.getDailyForecast().size() >= 6) {

					// three columns
					List<WsiForecastDay> forecasts2 = forecast.getDailyForecast().subList(3, 6);
					GridView gridThreeDays2 = new GridView(getActivity());
					gridThreeDays2.setEnabled(false);
					gridThreeDays2.setNumColumns(3);
					gridThreeDays2.setVerticalSpacing(1);
					gridThreeDays2.setHorizontalSpacing(1);
					gridThreeDays2.setBackgroundColor(Color.rgb(133, 133, 133));
					gridThreeDays2.setAdapter(new DayWeatherAdapter(forecasts2));
					container.addView(gridThreeDays2);

					View line2 = new View(getActivity());
					LinearLayout.LayoutParams params_line2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					params_line2.setMargins(0, 0, 0, VerveUtils.pixFromDip(23, getActivity()));
					line2.setLayoutParams(params_line2);
					line2.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line2);

				}

				// Third portrait row, days 6 to 8, added only with at least 9 days.
				if (forecast.getDailyForecast().size() >= 9) {

					// three columns
					List<WsiForecastDay> forecasts2 = forecast.getDailyForecast().subList(6, 9);
					GridView gridThreeDays3 = new GridView(getActivity());
					gridThreeDays3.setEnabled(false);
					gridThreeDays3.setNumColumns(3);
					gridThreeDays3.setVerticalSpacing(1);
					gridThreeDays3.setHorizontalSpacing(1);
					gridThreeDays3.setBackgroundColor(Color.rgb(133, 133, 133));
					gridThreeDays3.setAdapter(new DayWeatherAdapter(forecasts2));
					container.addView(gridThreeDays3);

					View line3 = new View(getActivity());
					LinearLayout.LayoutParams params_line3 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					params_line3.setMargins(0, 0, 0, VerveUtils.pixFromDip(23, getActivity()));
					line3.setLayoutParams(params_line3);
					line3.setBackgroundColor(Color.rgb(133, 133, 133));
					container.addView(line3);

				}

			}

		} else {
			// phones

			if (forecast.getDailyForecast().size() >= 5) {
				// five columns
				List<WsiForecastDay> forecasts1 = forecast.getDailyForecast().subList(0, 5);
				GridView gridFiveDays1 = new GridView(getActivity());
				gridFiveDays1.setEnabled(false);
				gridFiveDays1.setNumColumns(5);
				gridFiveDays1.setVerticalSpacing(1);
				gridFiveDays1.setHorizontalSpacing(1);
				// Phones use a lighter grey for the lines between cells than tablets do.
				gridFiveDays1.setBackgroundColor(Color.rgb(206, 206, 206));
				gridFiveDays1.setAdapter(new DayWeatherAdapter(forecasts1));
				container.addView(gridFiveDays1);

				View line1 = new View(getActivity());
				line1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
				line1.setBackgroundColor(Color.rgb(133, 133, 133));
				container.addView(line1);

			}

			// Second phone row, days 5 to 9, added only when 10 days are available.
			if (forecast.getDailyForecast().size() >= 10) {
				// five columns
				List<WsiForecastDay> forecasts2 = forecast.getDailyForecast().subList(5, 10);
				GridView gridFiveDays2 = new GridView(getActivity());
				gridFiveDays2.setEnabled(false);
				gridFiveDays2.setNumColumns(5);
				gridFiveDays2.setVerticalSpacing(1);
				gridFiveDays2.setHorizontalSpacing(1);
				gridFiveDays2.setBackgroundColor(Color.rgb(206, 206, 206));
				gridFiveDays2.setAdapter(new DayWeatherAdapter(forecasts2));
				container.addView(gridFiveDays2);

				View line2 = new View(getActivity());
				line2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
				line2.setBackgroundColor(Color.rgb(133, 133, 133));
				container.addView(line2);

			}
		}

	}

	/**
	 * Feeds one grid row: each position inflates a fresh day cell with the date, icon, high and
	 * low temperatures and sky text for that day.
	 */
	private class DayWeatherAdapter extends BaseAdapter {

		private List<WsiForecastDay> forecasts;
		/**
		 * Pattern "EEE dd" gives a short weekday and a two-digit day, e.g. "Tue 07", in the device
		 * locale.
		 */
		private SimpleDateFormat prognosisDateFormat = new SimpleDateFormat("EEE dd", Locale.getDefault());

		public DayWeatherAdapter(List<WsiForecastDay> forecasts) {
			this.forecasts = forecasts;
		}

		public int getCount() {
			return forecasts.size();
		}

		public Object getItem(int position) {
			return forecasts.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			WsiForecastDay dailyForecast = (WsiForecastDay) getItem(position);

			LinearLayout llDay = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
					(VerveUtils.isTablet() ? R.layout.tablet_wsi_forecast_day : R.layout.wsi_forecast_day), null);

			// date
			TextView tvDate = (TextView) llDay.findViewById(R.id.wsi_forecast_day_tvDate);
			tvDate.setText(formatDailyForecastDate(dailyForecast.getDateUtc()));

			if (VerveUtils.isTablet()) {
				tvDate.setBackgroundColor(getResources().getColor(R.color.appv2_wsiforecast_tablet_day_date_bg));
			} else {
				// On phones, Saturday (getDay 6) and Sunday (getDay 0) get the weekend date color,
				// judged in the device's default time zone.
				tvDate.setBackgroundColor((dailyForecast.getDateUtc().getDay() != 0 && dailyForecast
						.getDateUtc().getDay() != 6) ? getResources().getColor(R.color.appv2_wsiforecast_day_date_bg)
						: getResources().getColor(R.color.appv2_wsiforecast_day_date_weekend_bg));
			}

			// prognosis
			ImageView ivPrognosis = (ImageView) llDay.findViewById(R.id.wsi_forecast_day_ivPrognosis);
			ivPrognosis.setImageDrawable(VerveUtils.getWsiWeatherIcon(dailyForecast.getIconCode(),
					getActivity()));

			// temperature
			TextView tvDegreesFirst = (TextView) llDay.findViewById(R.id.wsi_forecast_day_tvDegreesFirst);
			TextView tvDegreesLast = (TextView) llDay.findViewById(R.id.wsi_forecast_day_tvDegreesLast);

            // degreesMode 0 uses the Fahrenheit high and low, any other value Celsius.
            if ( degreesMode == 0 ) {
                handleDegrees(tvDegreesFirst, tvDegreesLast, dailyForecast.getHiTempF(), dailyForecast
                        .getLoTempF());
            } else {
                handleDegrees(tvDegreesFirst, tvDegreesLast, dailyForecast.getHiTempC(), dailyForecast
                        .getLoTempC());
            }

			// prognosis
			TextView tvPrognosis = (TextView) llDay.findViewById(R.id.wsi_forecast_day_tvPrognosis);
			tvPrognosis.setText(dailyForecast.getSky());

			return llDay;
		}

		/**
		 * Decides which of the two views holds the high. With high-first ordering the high goes in
		 * the first view; otherwise the low goes first and the high last. Either way the high is
		 * bold and gets a bottom padding of 3 dp on phones or 6 dp on tablets.
		 */
		private void handleDegrees(TextView firstTextView, TextView lastTextView, int hiTemp, int loTemp) {

			boolean isTablet = VerveUtils.isTablet();
			if (VerveUtils.isHighLowTemperatures()) {
				firstTextView.setText(getString(R.string.forecast_degrees, hiTemp));
				firstTextView.setTypeface(Typeface.DEFAULT_BOLD);
				lastTextView.setText(getString(R.string.forecast_degrees, loTemp));
				firstTextView.setPadding(0, 0, 0, VerveUtils.pixFromDip((!isTablet ? 3 : 6), getActivity()));
			} else {
				lastTextView.setText(getString(R.string.forecast_degrees, hiTemp));
				lastTextView.setTypeface(Typeface.DEFAULT_BOLD);
				firstTextView.setText(getString(R.string.forecast_degrees, loTemp));
				lastTextView.setPadding(0, 0, 0, VerveUtils.pixFromDip((!isTablet ? 3 : 6), getActivity()));
			}
		}

		/**
		 * Moves both dates to local midnight, turns the difference into whole days and returns the
		 * "today" string when it is zero. E.g. now 10:00 and a forecast for 18:00 the same day
		 * both become midnight, giving 0 and so "today"; the next day gives 1 and is formatted as
		 * "EEE dd".
		 */
		private String formatDailyForecastDate(Date date) {
			Date today = new Date();
			today.setHours(0);
			today.setMinutes(0);
			today.setSeconds(0);

			// Copies the date so the caller's WsiForecastDay date is not changed by the setters
			// below.
			Date published = new Date(date.getTime());
			published.setHours(0);
			published.setMinutes(0);
			published.setSeconds(0);

			// Dividing each time by 1000 drops the milliseconds, which the setters above leave
			// untouched, before the seconds difference is divided by 86400.
			return (((published.getTime() / 1000) - (today.getTime() / 1000)) / (24 * 60 * 60)) == 0 ? getString(R.string.today)
					: prognosisDateFormat.format(date);
		}

	}

	@Override
	public void refreshWeatherData() {
		// An explicit refresh always clears the cache so fresh data is fetched.
		refreshData(true);
	}

	/**
	 * When the network comes back, loads only if nothing is cached; an existing forecast is kept
	 * on screen.
	 */
	public void onNetworkStatusChanged(boolean isOn) {
		if (isOn) {
			// refresh weather data if none is cached
			if (VerveApplication.getInstance().getCAPI().getCachedWsiWeatherData() == null) {
				Logger.logDebug("Network status changed - refresh data.");
				refreshData(false);
			}
		}
	}

	/**
	 * Pads the scroll view's top by offsetY so content starts below that offset. When the
	 * orientation has changed since the previous layout, it also scrolls to -offsetY. The
	 * orientation flags are inherited fields.
	 */
	@Override
    protected void setOffsets(int offsetY) {

        if (forecastScrollView != null) {

            forecastScrollView.setPadding(0, offsetY, 0, 0);
            forecastScrollView.invalidate();

            if(isOrientationNowPortrait != isOrientationPreviousPortrait) {
                forecastScrollView.scrollTo(0, -offsetY);
            }

        }
    }
}
