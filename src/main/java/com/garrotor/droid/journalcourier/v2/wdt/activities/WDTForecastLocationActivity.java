package com.garrotor.droid.journalcourier.v2.wdt.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;
import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTAddLocationFragment;
import com.garrotor.droid.journalcourier.v2.wdt.fragments.WDTLocationManagerFragment;
import com.garrotor.droid.journalcourier.v2.wdt.helpers.BlurBuilderLoader;
import com.garrotor.droid.journalcourier.v2.wdt.model.WDTLocation;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

/**
 * Hosts the location manager and add-location fragments in one content view and loads a blurred
 * background image for them through a loader.
 */
public class WDTForecastLocationActivity extends VerveFragmentActivity implements LoaderManager.LoaderCallbacks<Bitmap>
{
	public static final int LOADER_ID = 0;
	public static final String LOADER_ICON_VALUE_KEY = "icon_key";

	private static final String TAG_WDT_LOCATION_MANAGER_FRAGMENT = "TAG_WDT_LOCATION_MANAGER_FRAGMENT";
	private static final String TAG_WDT_ADD_LOCATION_FRAGMENT = "TAG_WDT_ADD_LOCATION_FRAGMENT";

	private static final String START_TYPE_KEY = "START_TYPE_KEY";

	/**
	 * <br> This enum describes where this activity is called from.
	 * <br> FROM_SETTINGS - activity is called from settings of the application.
	 * <br> FROM_FORECAST - activity is called from local forecast as the "advanced screen".
	 */
	public enum StartType {
		FROM_SETTINGS,
		FROM_FORECAST
	}

	/**
	 * Creates an intent for starting that Activity
	 */
	public static Intent createIntent(Context context, StartType startType, String pseudoURL)
	{
		Intent intent = new Intent(context, WDTForecastLocationActivity.class);
		// Stored as an ordinal and read back with values()[ordinal], so reordering the StartType
		// constants changes how existing intents are read.
		intent.putExtra(START_TYPE_KEY, startType.ordinal());
		// The same key is used for the intent extra and the saved state, so a restored value
		// replaces the one from the intent.
		intent.putExtra(SAVED_STATE_PSEUDO, pseudoURL);
		return intent;
	}

	private String pseudoURL;
	private static final String SAVED_STATE_SELECTED_FRAGMENT = "WDT_SAVED_STATE_FRAGMENT";
	private static final String SAVED_STATE_BACKGROUND_IMAGE_ID = "WDT_SAVED_STATE_BG_IMAGE_ID";
	private static final String SAVED_STATE_PSEUDO = "WDT_SAVED_STATE_PSEUDO";

	/** Weather condition code for the background */
	private int loadedImageId = -1;

	/** ImageView that serves as background for fragments */
	private ImageView bgView = null;

	/** Holds logical activityStartType according to which action for the weather icon will be different */
	private StartType activityStartType;

	private WeatherIconView weatherIcon;

	/** Holds logical name of the fragment to be displayed */
	private String FRAGMENT_TAG = TAG_WDT_LOCATION_MANAGER_FRAGMENT;

	@Override
	protected void onVCreate(Bundle savedInstanceState)
	{
		super.onVCreate(savedInstanceState);

		// Initializing view
		setContentView(R.layout.wdt_location_manager_activity);

		// Parsing the incoming intent
		activityStartType = WDTForecastLocationActivity.StartType.values()[getIntent().getExtras().getInt(START_TYPE_KEY)];

		if (getIntent().getExtras() != null)
		{
			pseudoURL = getIntent().getExtras().getString(SAVED_STATE_PSEUDO);
		}

		// Saved state is read after the intent extras so the recreated activity shows the same
		// fragment, background and pseudo URL it had before.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(SAVED_STATE_SELECTED_FRAGMENT))
			{
				FRAGMENT_TAG = savedInstanceState.getString(SAVED_STATE_SELECTED_FRAGMENT);
			}
			if (savedInstanceState.containsKey(SAVED_STATE_BACKGROUND_IMAGE_ID))
			{
				loadedImageId = savedInstanceState.getInt(SAVED_STATE_BACKGROUND_IMAGE_ID);
			}
			if (savedInstanceState.containsKey(SAVED_STATE_PSEUDO))
			{
				pseudoURL = savedInstanceState.getString(SAVED_STATE_PSEUDO);
			}
		}

		// Set the fragment
		setFragment(FRAGMENT_TAG);

		// Initializing view
		bgView = (ImageView) findViewById(R.id.imageViewBackground);

		// Initializing back button
		ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
		// From add-location the back button returns to the manager fragment; from the manager it
		// finishes with the update result code.
		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Here we go from second fragment to the first (or finish the activity if first)
				if (FRAGMENT_TAG.equals(TAG_WDT_ADD_LOCATION_FRAGMENT))
				{
					setFragment(TAG_WDT_LOCATION_MANAGER_FRAGMENT);
				}
				else
				{
					setResult(SettingsActivity.CODE_UPDATE_WDT_WEATHER_DATA);
					finish();
				}
			}
		});

		// Setting the title
		TextView textViewTitle = (TextView) findViewById(R.id.textLeft);
		textViewTitle.setText(getResources().getString(R.string.wdt_location_title));

		// Initializing small weather icon
		weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
		weatherIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				VerveApplication.getInstance().getCAPI().reportWeatherIconTapped();

				/**
				 * The weather screen is opened when this activity was started from settings
				 * or when a pseudo URL is set; this activity is closed in any case
				 */
				if (activityStartType == WDTForecastLocationActivity.StartType.FROM_SETTINGS || !TextUtils.isEmpty(pseudoURL))
				{
					weatherIcon.showWeatherScreen(WDTForecastLocationActivity.this);
				}
				// The activity finishes whether or not the weather screen was opened.
				setResult(SettingsActivity.CODE_UPDATE_WDT_WEATHER_DATA);
				finish();
			}
		});

		// If the WDT_Add_Location_Fragment is used as initial frame - the background image should be loaded
		if (FRAGMENT_TAG.equals(TAG_WDT_ADD_LOCATION_FRAGMENT) && bgView.getDrawable() == null)
		{
			// After recreation the view has no image, so the background is requested again with
			// the restored code; this is -1 if no load was started before.
			startLoader(loadedImageId);
		}
	}

	/**
	 * Sets the correct fragment - either location manager, or add location. The existing fragment is
	 * acquired from the fragmentManager. This method will create the fragment only when necessary
	 */
	private void setFragment(String fragmentTag, WDTLocation selectedLocation)
	{
		// Get the FragmentManager and start a transaction.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fullscreen_fade_in, R.anim.fullscreen_fade_out);

		// Create the fragment or get it from storage
		Fragment contentFragment = fragmentManager.findFragmentByTag(fragmentTag);
		if (contentFragment == null)
		{
			contentFragment = createFragment(fragmentTag);
			if (contentFragment == null)
			{
				// Something went wrong - oops
				return;
			}
		}

		// For special fragments additional data must be assigned
		if (selectedLocation  != null && contentFragment instanceof WDTLocationManagerFragment)
		{
			((WDTLocationManagerFragment) contentFragment).setNewlyAddedLocation(selectedLocation);
		}

		// Replace whatever is in the content view with this fragment
		if (contentFragment.isDetached())
		{
			// A detached fragment is only reattached; replace is used for new fragments and ones
			// still attached.
			fragmentTransaction.attach(contentFragment);
		}
		else
		{
			fragmentTransaction.replace(R.id.contentView, contentFragment);
		}
		// Commit the transaction
		fragmentTransaction.commit();

		// Updated only after a commit, so the early return keeps the previous tag.
		FRAGMENT_TAG = fragmentTag;
	}

	/**
	 * Overload of {@link #setFragment(String, WDTLocation)} with {@code null} value for
	 * the second argument of inner method
	 */
	private void setFragment(String fragmentTag)
	{
		setFragment(fragmentTag, null);
	}

	/**
	 * Creates new instance of {@code android.support.v4.app.Fragment} class
	 * according to what fragment must be displayed now. This method is only called
	 * when necessary. Otherwise it reuses existing one
	 *
	 * @param fragmentTag - logical name of the fragment created
	 * @return - newly created fragment
	 */
	private Fragment createFragment(String fragmentTag)
	{
		VerveFragment fragment;
		switch (fragmentTag)
		{
			case TAG_WDT_ADD_LOCATION_FRAGMENT:
			{
				fragment = new WDTAddLocationFragment();
				break;
			}

			case TAG_WDT_LOCATION_MANAGER_FRAGMENT:
			{
				fragment = new WDTLocationManagerFragment();
				break;
			}

			// Unknown tags fall back to the manager fragment, but setFragment still records the
			// unknown tag, so the back button then finishes the activity.
			default:
			{
				fragment = new WDTLocationManagerFragment();
				break;
			}
		}

		return fragment;
	}

	@Override
	protected boolean isHandlingLiveStreamingItem()
	{
		return true;
	}

	/** Refreshes the current location of the small weather icon */
	public void refreshTitle()
	{
		// Only when no pseudo URL location is set
		if (TextUtils.isEmpty(pseudoURL))
		{
			weatherIcon.refreshWeatherIconFromCache();
		}
	}

	@Override
	public Loader<Bitmap> onCreateLoader(final int id, final Bundle args)
	{
		final Context context = getApplicationContext();
		// Expects args from startLoader; a missing icon key is read as 0.
		return new BlurBuilderLoader(context, args.getInt(LOADER_ICON_VALUE_KEY));
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap data)
	{
		if (bgView != null)
		{
			bgView.setImageBitmap(data);
		}

		// Resetting after delivery makes startLoader see isReset() next time and restart with the
		// new icon code.
		loader.reset();
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader)
	{
		loader.abandon();
	}

	@Override
	protected void onVSaveInstanceState(final Bundle outState)
	{
		super.onVSaveInstanceState(outState);

		outState.putString(SAVED_STATE_SELECTED_FRAGMENT, FRAGMENT_TAG);
		outState.putInt(SAVED_STATE_BACKGROUND_IMAGE_ID, loadedImageId);
		outState.putString(SAVED_STATE_PSEUDO, pseudoURL);
	}

	/**
	 * Switches the fragment to {@link WDTAddLocationFragment}
	 */
	public void switchToWDTAddLocation()
	{
		setFragment(TAG_WDT_ADD_LOCATION_FRAGMENT);
	}

	/**
	 * Switches the fragment to {@link WDTLocationManagerFragment}. This method also passes the new location
	 * added recently
	 */
	public void switchToWDTLocationManager(WDTLocation location)
	{
		setFragment(TAG_WDT_LOCATION_MANAGER_FRAGMENT, location);
	}

	/**
	 * Starts loader in {@link WDTForecastLocationActivity} that loads the image for the background (depends on weather code)
	 */
	public void startLoader(int icon_code)
	{
		// Stored before loading so that saved state keeps the requested code even if the load does
		// not finish.
		loadedImageId = icon_code;

		final Bundle args = new Bundle();
		args.putInt(WDTForecastLocationActivity.LOADER_ICON_VALUE_KEY, icon_code);

		final LoaderManager lm = getSupportLoaderManager();
		final Loader<Bitmap> loader = lm.getLoader(WDTForecastLocationActivity.LOADER_ID);

		// initLoader on a loader that still exists reuses it and ignores the new args, so only a
		// reset loader is restarted with them.
		if ((loader != null) && loader.isReset())
		{
			lm.restartLoader(WDTForecastLocationActivity.LOADER_ID, args, this);
		}
		else
		{
			lm.initLoader(WDTForecastLocationActivity.LOADER_ID, args, this);
		}

		if (bgView != null)
		{
			// Clears the old background so it is not shown while the new bitmap loads.
			bgView.setImageDrawable(null);
		}
	}

	public String getPseudoURL()
	{
		return pseudoURL;
	}
}
