/*
 * Shows a weather screen built from cached weather data: a swipeable pager of current conditions
 * plus daily forecasts, and a list of links that open web pages or a location picker.
 * onVCreateView builds the views and sizes the pager, but the adapter is attached only in
 * onVResume or in the load callbacks, once data exists or a load has finished. refreshData hides
 * the content and asks the shared API object to load data, with this fragment as the listener;
 * onWeatherDataReady and onWeatherDataFailed then attach the adapter and call refreshView.
 * refreshView rebuilds every page and updates the arrows and the host title. isPaused, shared with
 * the base class, tells a first resume apart from a return from pause.
 */
package com.garrotor.droid.journalcourier.v2.accuweather;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.BrowserActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherActivity;

import java.util.Date;

public class AccuWeatherFragment extends VerveWeatherFragment {

	private TextView forecastEmpty;
	private ViewPager forecastPager;
	private ImageView forecastArrowLeft;
	private ImageView forecastArrowRight;

	/**
	 * Created once per view creation and reused. Its pages read the cached data on each call, so
	 * notifyDataSetChanged alone brings them up to date.
	 */
	private ForecastPagerAdapter forecastAdapter;
	
	/**
	 * Read once when the view is created. It decides pager size, background placement, the leading
	 * divider and the first link's padding.
	 */
	private boolean isLandscape;
	
	/**
	 * Each template takes two %s values in order: the partner key, then the local city id. Every
	 * link and page click formats one of them.
	 */
	private static String urlExtendedForecast = "http://www.accuweather.com/m/forecast.aspx?p=%s&loc=cityId:%s";
	private static String urlRadar = "http://www.accuweather.com/m/radar.aspx?p=%s&loc=cityId:%s";
	private static String urlAnimatedRadar = "http://www.accuweather.com/m/radar.aspx?p=%s&anim=1&loc=cityId:%s";
	private static String urlSevereWeather = "http://www.accuweather.com/m/storm.aspx?p=%s&loc=cityId:%s";
	private static String urlWeatherNewsInfo = "http://www.accuweather.com/m/news.aspx?p=%s&loc=cityId:%s";
	
	/**
	 * Taken from the "apikey" query parameter of the weather block's XML URL. It is null if that
	 * parameter is absent.
	 */
	private String partner;
	
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Uri uri = Uri.parse(VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().getXmlUrl());
		partner = uri.getQueryParameter("apikey");
		
		View view = inflater.inflate(R.layout.accuweather_screen, null);
		
		isLandscape = getActivity().getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_LANDSCAPE;

		progressContainer = view.findViewById(R.id.progressContainer);
		contentContainer = view.findViewById(R.id.contentContainer);
		forecastEmpty = (TextView) view.findViewById(R.id.forecastEmpty);
		
		LinearLayout forecastContainer = (LinearLayout) view.findViewById(R.id.forecastContainer);
		// Looks up the same id as contentContainer, so the scroll view that setOffsets pads is the
		// content container itself.
		forecastScrollView = (ScrollView) view.findViewById(R.id.contentContainer);
		forecastArrowLeft = (ImageView) view.findViewById(R.id.forecastArrowLeft);
		forecastArrowRight = (ImageView) view.findViewById(R.id.forecastArrowRight);
		forecastPager = (ViewPager) view.findViewById(R.id.forecastPager);
		forecastPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position) {
				
				
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}
			
			// The arrows show only while the pager is idle, so they are not visible mid-swipe.
			// showArrows then picks them from the page that settled.
			public void onPageScrollStateChanged(int state) {

				if (state == ViewPager.SCROLL_STATE_IDLE) {
					showArrows();
				} else {
					hideArrows();
				}
			}
		});
		// Not attached to the pager here. onVResume, onWeatherDataReady or onWeatherDataFailed
		// call setAdapter once data is cached or a load attempt has ended.
		forecastAdapter = new ForecastPagerAdapter();
		
		//One divider at the beginning.
		if (isLandscape) {
			View dividerView = inflater.inflate(R.layout.accuweather_link_divider, 
					forecastContainer, false);
			forecastContainer.addView(dividerView);
		}
		
		//Add first link.
		final View linkView = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView) linkView.findViewById(R.id.link_title)).setText(R.string.accu_weather_change_location);
		// Opens the location picker for a result. onVActivityResult forces a reload when the
		// matching request code comes back with the update result code.
		linkView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = AccuWeatherLocationActivity.createIntent(getActivity());
				startActivityForResult(intent, SettingsActivity.CODE_CHANGE_ACCUWEATHER_LOCATION);
			}
		});
		
		// In portrait no divider comes before the list, so the first link gets 9 dip more top
		// padding instead.
		if (!isLandscape) {
			//Options top padding.
			linkView.setPadding(linkView.getPaddingLeft(), 
					linkView.getPaddingTop() + VerveUtils.pixFromDip(9, getActivity()), 
					linkView.getPaddingRight(), 
					linkView.getPaddingBottom());
		}

		//Add second link.
		final View link2View = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView) link2View.findViewById(R.id.link_title)).setText(R.string.accu_weather_extended_forecast);
		// The city id is read from the cache at click time, not at build time, so it follows a
		// later location change without rebuilding the links.
		link2View.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				//City id.
				String id = VerveApplication.getInstance().getCAPI().
						getCachedAccuWeatherData().getLocalCityId();
				
				Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_extended_forecast), 
						String.format(urlExtendedForecast, partner, id), getActivity());
				getActivity().startActivity(intent);
				
			}
		});
		

		//Add third link.
		final View link3View = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView) link3View.findViewById(R.id.link_title)).setText(R.string.accu_weather_radar);
		link3View.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				//City id.
				String id = VerveApplication.getInstance().getCAPI().
						getCachedAccuWeatherData().getLocalCityId();
				
				Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_radar), 
						String.format(urlRadar, partner, id), getActivity());
				getActivity().startActivity(intent);
				
			}
		});

		
		//Add fourth link.
		final View link4View = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView) link4View.findViewById(R.id.link_title)).setText(R.string.accu_weather_animated_radar);
		link4View.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				//City id.
				String id = VerveApplication.getInstance().getCAPI().
						getCachedAccuWeatherData().getLocalCityId();
				
				Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_animated_radar), 
						String.format(urlAnimatedRadar, partner, id), getActivity());
				getActivity().startActivity(intent);
				
			}
		});
		
		//Add fifth link.
		final View link5View = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView) link5View.findViewById(R.id.link_title)).setText(R.string.accu_weather_severe_weather);
		link5View.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				//City id.
				String id = VerveApplication.getInstance().getCAPI().
						getCachedAccuWeatherData().getLocalCityId();
				
				Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_severe_weather), 
						String.format(urlSevereWeather, partner, id), getActivity());
				getActivity().startActivity(intent);
			}
		});

		//Add sixth link.
		final View link6View = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView) link6View.findViewById(R.id.link_title)).setText(R.string.accu_weather_weather_news_info);
		link6View.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				//City id.
				String id = VerveApplication.getInstance().getCAPI().
						getCachedAccuWeatherData().getLocalCityId();
				
				Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_weather_news_info), 
						String.format(urlWeatherNewsInfo, partner, id), getActivity());
				getActivity().startActivity(intent);
				
			}
		});

		// The order of these calls is the order shown on screen. They must come before
		// initForecastPager, which in landscape measures this container to size the pager.
		forecastContainer.addView(linkView);
		forecastContainer.addView(link2View);
		forecastContainer.addView(link3View);
		forecastContainer.addView(link4View);
		forecastContainer.addView(link5View);
		forecastContainer.addView(link6View);

		initForecastPager(forecastContainer);

		// Applies the current offset from the base class as top padding on the scroll view.
		setOffsets(scrollableOffset);

		return view;
	}

	/**
	 * Sizes the pager and its FrameLayout parent. In portrait it fills the screen width less
	 * padding, with height 0.49 of that width. In landscape it takes 52% of the width, and its
	 * height matches the link list. Portrait example: a 480 px screen with 14 px padding gives
	 * width 480 - 28 = 452 and height (int)(452 * 0.49) = 221.
	 */
	private void initForecastPager(View forecastContainer) {
		
		//Pager padding.
		int padding = isLandscape ? VerveUtils.pixFromDip(22, getActivity()) :
			VerveUtils.pixFromDip(9, getActivity());

		int screenWidth = VerveUtils.getScreenWidth(getActivity());
		int width = (int)(isLandscape ? screenWidth * 0.52 : screenWidth);
		// Takes the padding off both sides, so with 22 dip in landscape the pager is 44 dip
		// narrower than the 52% share.
		width -= padding * 2;
		int height = 0;
		if (isLandscape) {

			// The link list is measured at the exact width left beside the pager, with no height
			// limit, so its natural height becomes the pager height. Example: an 800 px screen
			// with 33 px padding gives a pager width of 416 - 66 = 350, and the list is measured
			// at 450 px.
			forecastContainer.measure(
					View.MeasureSpec.makeMeasureSpec(screenWidth - width, View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

			height = forecastContainer.getMeasuredHeight();
		} else {
			height = (int) (width * 0.49);
		}

		final FrameLayout forecastParent = (FrameLayout) forecastPager.getParent();

		forecastPager.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		
		// The parent's LayoutParams class must match its own parent's layout type. With any other
		// container type the parent keeps the params it already has.
		if (forecastParent.getParent() instanceof LinearLayout) {
		
			forecastParent.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			
		} else if (forecastParent.getParent() instanceof RelativeLayout) {
			
			forecastParent.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		}
		
		// Shows the pager in a posted message, after the new layout params have been set.
		forecastPager.post(new Runnable() {
			
			public void run() {

				forecastPager.setVisibility(View.VISIBLE);
			}
		});
	}

	private class ForecastPagerAdapter extends PagerAdapter {

		/**
		 * One page for current conditions plus one per forecast day. Example: 5 cached days give 6
		 * pages. With no cached data the count is 0 and the pager stays empty.
		 */
		public int getCount() {
			
			int count = 0;
			if (VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData() != null) {
				
				count = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData()
						.getForecastDays().size() + 1;
			}
			return count;
		}
		
        public int getItemPosition(Object object) {
            
        	//Recreate items every time PagerAdapter.notifyDataSetChanged() is called.
        	return POSITION_NONE;
        }

		public boolean isViewFromObject(View view, Object object) {
			
			return view == object;
		}

		public void startUpdate(View view) {			
			
		}
		
		public void destroyItem(View collection, int position, Object view) {
			
			((ViewPager) collection).removeView((View) view);
		}

		public Parcelable saveState() {
			
			return null;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {			

		}

		public void finishUpdate(View view) {

		}

		/**
		 * Page 0 is current conditions, and page n is forecast day n - 1. With 5 days, position 3
		 * shows the day at index 2. The view itself is the key object, which isViewFromObject
		 * checks by identity.
		 */
		public Object instantiateItem(View collection, int position) {
			
			final View view = position == 0 ? getCurrentCondView() : getForecastView(position - 1);
			
			((ViewGroup) collection).addView(view);
			
			return view;
		}
		
		/**
		 * Assumes cached data exists. It is only reached when getCount is above 0, which needs a
		 * non-null cache.
		 */
		private View getCurrentCondView() {
			
			AccuWeatherData data = VerveApplication.getInstance().
					getCAPI().getCachedAccuWeatherData();
			
			View view = getActivity().getLayoutInflater().inflate(R.layout.accuweather_forecast_item, null);
			
			//Weather background.
			RelativeLayout dayContainer = (RelativeLayout) view.findViewById(R.id.dayContainer);
			// In portrait the condition background goes on the day container. In landscape it goes
			// on a separate cropped image view below, which is made visible only there.
			if (!isLandscape) {
				
				dayContainer.setBackgroundDrawable(VerveUtils.getAccuWeatherBG(
						data.getCurrentCondWeatherIcon(), 
						data.isCurrentCondDaylight(), 
						getActivity()));
			}
			
			//Extended forecast link.
			dayContainer.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					//City id.
					String id = VerveApplication.getInstance().getCAPI().
							getCachedAccuWeatherData().getLocalCityId();
					
					Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_extended_forecast), 
							String.format(urlExtendedForecast, partner, id), getActivity());
					getActivity().startActivity(intent);
					
				}
			});

			//Background image for landscape layout.
			if (isLandscape) {

				ImageView img = (ImageView) view.findViewById(R.id.croppedBackground);
				img.setImageDrawable(VerveUtils.getAccuWeatherBG(
						data.getCurrentCondWeatherIcon(), 
						data.isCurrentCondDaylight(), 
						getActivity()));
				img.setVisibility(View.VISIBLE);				
			}

			TextView textCityName = (TextView) view.findViewById(R.id.textCityName);
			textCityName.setText(data.getLocalCity());

			TextView textDay = (TextView) view.findViewById(R.id.textDay);
			textDay.setText(R.string.accu_weather_right_now);

			ImageView imgForecast = (ImageView) view.findViewById(R.id.imgForecast);
			imgForecast.setImageDrawable(VerveUtils.getAccuWeatherBigIcon(data.getCurrentCondWeatherIcon(), 
					getActivity()));

			TextView textTemperature = (TextView) view.findViewById(R.id.textTemperature);
			textTemperature.setText(String.format(getResources().
					getString(R.string.accu_weather_temperature), 
					data.getCurrentCondTemperature()));

			TextView textWeather = (TextView) view.findViewById(R.id.textWeather);
			// The condition text is shown upper-case. Wind speed units are shown lower-case after
			// direction and speed.
			textWeather.setText(data.getCurrentCondWeatherText().toUpperCase());

			TextView textWind = (TextView) view.findViewById(R.id.textWind);
			textWind.setText(String.format(getResources().
					getString(R.string.accu_weather_wind), 
					data.getCurrentCondWindDirection(),
					data.getCurrentCondWindSpeed(), 
					data.getUnitsSpeed().toLowerCase()));

			TextView textHumidity = (TextView) view.findViewById(R.id.textHumidity);
			textHumidity.setText(String.format(getResources().
					getString(R.string.accu_weather_humidity), 
					data.getCurrentCondHumidity()));

			return view;
		}
		
		/**
		 * Builds the page for forecast day index position, which is the pager position minus one.
		 * Daytime values are used throughout, and the background is always drawn in its daylight
		 * variant.
		 */
		private View getForecastView(int position) {
			
			AccuWeatherData data = VerveApplication.getInstance().
					getCAPI().getCachedAccuWeatherData();
			
			AccuWeatherForecastDay day = data.getForecastDays().get(position);
			
			View view = getActivity().getLayoutInflater().inflate(R.layout.accuweather_forecast_item, null);
			
			//Weather background.
			RelativeLayout dayContainer = (RelativeLayout) view.findViewById(R.id.dayContainer);
			if (!isLandscape) {
				dayContainer.setBackgroundDrawable(VerveUtils.getAccuWeatherBG(
						day.getDayTimeForecast().getWeatherIcon(), 
						true, //Daylight.
						getActivity()));
			}
			
			//Extended forecast link.
			dayContainer.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					//City id.
					String id = VerveApplication.getInstance().getCAPI().
							getCachedAccuWeatherData().getLocalCityId();
					
					Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_extended_forecast), 
							String.format(urlExtendedForecast, partner, id), getActivity());
					getActivity().startActivity(intent);
					
				}
			});
			
			//Background image for landscape layout.
			if (isLandscape) {

				ImageView img = (ImageView) view.findViewById(R.id.croppedBackground);
				img.setImageDrawable(VerveUtils.getAccuWeatherBG(
						day.getDayTimeForecast().getWeatherIcon(), 
						true, 
						getActivity()));
				img.setVisibility(View.VISIBLE);				
			}

			TextView textCityName = (TextView) view.findViewById(R.id.textCityName);
			textCityName.setText(data.getLocalCity());

			//Calculate number of days from today.
			Date today = new Date();
			today.setHours(0);
			today.setMinutes(0);
			today.setSeconds(0);
			
			Date day_date = new Date(day.getObsDate().getTime());
			day_date.setHours(0);
			day_date.setMinutes(0);
			day_date.setSeconds(0);
			
			//Number of whole days.
			long daysTo = (day_date.getTime() / 1000 - today.getTime() / 1000) / 86400;

			TextView textDay = (TextView) view.findViewById(R.id.textDay);
			textDay.setText(daysTo == 0 ? 
					getResources().getString(R.string.today).toUpperCase() :
					day.getDayCode().toUpperCase());

			ImageView imgForecast = (ImageView) view.findViewById(R.id.imgForecast);
			imgForecast.setImageDrawable(VerveUtils.getAccuWeatherBigIcon(day.getDayTimeForecast().getWeatherIcon(), 
					getActivity()));

			TextView textTemperature = (TextView) view.findViewById(R.id.textTemperature);
			textTemperature.setText(String.format(getResources().
					getString(R.string.accu_weather_temperature_high_low), 
					day.getDayTimeForecast().getHighTemperature(),
					day.getDayTimeForecast().getLowTemperature()));

			TextView textWeather = (TextView) view.findViewById(R.id.textWeather);
			textWeather.setText(day.getDayTimeForecast().getTextShort().toUpperCase());

			TextView textWind = (TextView) view.findViewById(R.id.textWind);
			textWind.setText(String.format(getResources().
					getString(R.string.accu_weather_wind), 
					day.getDayTimeForecast().getWindDirection(),
					day.getDayTimeForecast().getWindSpeed(), 
					data.getUnitsSpeed().toLowerCase()));

			TextView textHumidity = (TextView) view.findViewById(R.id.textHumidity);
			// Daily forecast pages show no humidity, so the row is hidden.
			textHumidity.setVisibility(View.GONE);

			return view;
		}

	}
	
	/**
	 * The left arrow is hidden on the first page and the right arrow on the last. Any page in
	 * between shows both.
	 */
	private void showArrows() {

		forecastArrowLeft.setVisibility(forecastPager.getCurrentItem() == 0 ? 
				View.GONE : View.VISIBLE);

		forecastArrowRight.setVisibility(forecastPager.getCurrentItem() == forecastAdapter.getCount() - 1 ? 
				View.GONE : View.VISIBLE);
	}
	
	private void hideArrows() {

		forecastArrowLeft.setVisibility(View.GONE);

		forecastArrowRight.setVisibility(View.GONE);
	}
	
	/**
	 * With no cached data it starts a non-forced load and shows content later in the callback.
	 * With cached data on a first resume it attaches the adapter and shows content. After a pause
	 * the adapter is already attached, so only the view is refreshed.
	 */
	public void onVResume() {
		
		super.onVResume();
		
		if (VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData() == null) {
			refreshData(false);
		} else {
			if (!isPaused) {
				//On start with already cached weather data.
				forecastPager.setAdapter(forecastAdapter);
				setContentShown(true);
				refreshView();
			} else {
				refreshView();		
			}
		}
		
		//Breaking news bar display block.
		DisplayBlock breakingBlock = null;
		// The breaking-news block is passed with the static-link report only when the host is one
		// of these two activities. Otherwise null is reported.
		if (getActivity() instanceof NavigationActivity) {
			
			breakingBlock = ((NavigationActivity) getActivity()).
					getVisibleBreakingNewsBarDisplayBlock();
			
		} else if (getActivity() instanceof WeatherActivity) {		
			breakingBlock = ((WeatherActivity) getActivity()).
					getVisibleBreakingNewsBarDisplayBlock();
		}
		
		DisplayBlock block = VerveApplication.getInstance().getCAPI().getAccuWeatherBlock();
		
		VerveApplication.getInstance().getCAPI().
		reportStaticLinking(block, null, block.getXmlUrl(), breakingBlock);

		// Cleared after the checks above, so they see whether this resume follows a pause.
		isPaused = false;
	}

	public void onVPause() {
		
		super.onVPause();
		
		isPaused = true;
	}
	
	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onVActivityResult(requestCode, resultCode, data);
		
		// Reloads, bypassing the cache, only when the location picker started from the first link
		// returns the update result code.
		if (requestCode == SettingsActivity.CODE_CHANGE_ACCUWEATHER_LOCATION && resultCode == SettingsActivity.CODE_UPDATE_ACCUWEATHER_DATA) {
			refreshData(true);
		}
	}
	
	/**
	 * Hides content before the load starts. The load reports back through onWeatherDataReady or
	 * onWeatherDataFailed on this fragment.
	 */
	protected void refreshData(boolean forceRefresh) {

		setContentShown(false);
		
		VerveApplication.getInstance().getCAPI().loadAccuWeatherData(forceRefresh, this);		
	}

	/**
	 * Handled like success: the adapter is attached and the view is refreshed. If the cache is
	 * still empty, setContentVisible shows the empty message and the pager has no pages. The
	 * activity check skips all of this once the fragment is detached.
	 */
	public void onWeatherDataFailed(Exception ex) {

		if (getActivity() != null) {
			
			forecastPager.setAdapter(forecastAdapter);
			setContentShown(true);
			refreshView();
		}
	}

	/**
	 * Skipped when the fragment no longer has an activity, since refreshView needs one for the
	 * title and the pages.
	 */
	public void onWeatherDataReady() {

		if (getActivity() != null) {

			forecastPager.setAdapter(forecastAdapter);
			setContentShown(true);
			refreshView();
		}
	}
	
	/**
	 * Shows content without animation, updates the arrows and the host's title, then rebuilds
	 * every page through POSITION_NONE. Any host that is not a NavigationActivity is cast to
	 * WeatherActivity.
	 */
	protected void refreshView() {
		
		setContentVisible(true, false);			
		
		showArrows();
		
		if (getActivity() instanceof NavigationActivity) {

			((NavigationActivity) getActivity()).refreshTitle();
			
		} else {
			
			((WeatherActivity) getActivity()).refreshTitle();
		}

		forecastAdapter.notifyDataSetChanged();
	}

	/**
	 * Set content visibility.
	 * 
	 * @param visible If <b>true</b> content is visible.
	 * @param animate If <b>true</b> animation will be performed.
	 */
	private void setContentVisible(boolean visible, boolean animate) {

		// On show, the empty cache state shows the empty message and hides the content. Otherwise
		// the content is shown and the message hidden. Exactly one of the two ends visible.
		if (visible) {

			Animation anim = null;

			if (animate) {

				anim = AnimationUtils.loadAnimation( 
						getActivity(), R.anim.fast_fade_in);
			}

			if (VerveApplication.getInstance().getCAPI().
					getCachedAccuWeatherData() == null) {
				
				contentContainer.setVisibility(View.GONE);

				if (anim != null) {

					forecastEmpty.startAnimation(anim);
				}

				forecastEmpty.setVisibility(View.VISIBLE);

			} else {

				if (anim != null) {
					
					contentContainer.startAnimation(anim);
				}
				
				contentContainer.setVisibility(View.VISIBLE);
				forecastEmpty.setVisibility(View.GONE);
			}
		} else { // View.GONE

			// On hide, the fade-out runs only on whichever view is currently visible, content
			// first, before both are set to GONE.
			if (animate) {

				Animation anim = AnimationUtils.loadAnimation( 
						getActivity(), R.anim.fast_fade_out);

				if (contentContainer.getVisibility() == View.VISIBLE) {

					contentContainer.startAnimation(anim);

				} else if (forecastEmpty.getVisibility() == View.VISIBLE) {

					forecastEmpty.startAnimation(anim);
				}
			}

			contentContainer.setVisibility(View.GONE);
			forecastEmpty.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reloads without forcing only when the network comes back and nothing is cached yet. With
	 * data already cached, a network change does nothing.
	 */
	public void onNetworkStatusChanged(boolean isConnected) {
		if (isConnected && VerveApplication.getInstance().getCAPI().
				getCachedAccuWeatherData() == null) {

			//Cache is empty, data should be refreshed.	
			Logger.logDebug("Network status changed - refresh data.");

			refreshData(false);
		}
	}
	
	/**
	 * A forced reload that bypasses the cache, the same path as a location change.
	 */
	public void refreshWeatherData() {
		refreshData(true);
	}
	
	/**
	 * The offset becomes top padding on the scroll view. When orientation has changed since the
	 * last state, the view is scrolled to -offset.
	 */
	protected void setOffsets(int offset) {
		
		if (forecastScrollView != null) {
			
			//Padding.
			forecastScrollView.setPadding(0, offset, 0, 0);		
			forecastScrollView.invalidate();

			if (isOrientationNowPortrait != isOrientationPreviousPortrait) {
				//Consider configuration change.
				forecastScrollView.scrollTo(0, -offset);
			}
		}
	}
}
