/*
 * Shows candidate cities for a weather location and hands the tapped one to the host, which
 * onAttach limits to AccuWeatherLocationActivity. The city list arrives through newInstance and is
 * not saved in the bundle. Instead, onSaveInstanceState parks it in the API object's cache, and
 * checkCities takes it back after recreation, clearing the cache each time. Without a list the
 * fragment dismisses itself. Otherwise each city becomes a display label, and a tap calls
 * onCitySelected with the matching city.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherCity;
import com.garrotor.droid.journalcourier.v2.accuweather.AccuWeatherLocationActivity;

import java.util.List;

public class SettingsWeatherLocationDialogFragment extends DialogFragment
{
	private List<AccuWeatherCity> cities;
	
	public static SettingsWeatherLocationDialogFragment newInstance(List<AccuWeatherCity> cities)
    {
		SettingsWeatherLocationDialogFragment f = new SettingsWeatherLocationDialogFragment();
        f.setCities(cities);
        return f;
    }

	@Override
	public void onAttach(Activity activity) {
		// Checking the host at attach time reports a wrong host here, rather than as a
		// ClassCastException at the cast in onCreateDialog.
		if (!(activity instanceof AccuWeatherLocationActivity)) {
			throw new IllegalStateException(getClass() + " can be attached only to AccuWeatherLocationActivity");
		}
		super.onAttach(activity);
	}

	@Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Only the list reference is parked. It is the sole state that needs to survive
        // recreation.
        VerveApplication.getInstance().getCAPI().setCachedAccuWeatherCitiesOnOrientation(cities);
    }

    private void setCities(List<AccuWeatherCity> cities)
	{
		this.cities = cities;
	}
	
	/**
	 * Returns true when a list is available, taking it from the cache if the field is null. The
	 * cache is cleared in both cases, so it holds a list only between a save and the next
	 * creation.
	 */
	private boolean checkCities()
	{
		if ( cities == null )
        {
            cities = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherCitiesOnOrientation();
        }
        VerveApplication.getInstance().getCAPI().setCachedAccuWeatherCitiesOnOrientation(null);
        return (cities != null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog result;

		if (!checkCities())
		{
			dismiss();
			// The base dialog is returned because onCreateDialog must return a Dialog even when
			// the fragment is dismissing itself.
			result =  super.onCreateDialog(savedInstanceState);
		}
		else
		{
		    final AccuWeatherLocationActivity activity = (AccuWeatherLocationActivity) getActivity();

            // Hide the keyboard
            activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );

            // items[i] is the label for cities.get(i), so the tap index maps straight back to its
            // city.
            String[] items = new String[cities.size()];

            for (int i = 0; i < cities.size(); i++)
            {
                String city = cities.get(i).getCity();
                String countryCode = cities.get(i).getCountryCode();
                String area = cities.get(i).getAdminArea();

                StringBuilder location_name = new StringBuilder(city);
                location_name.append(", ").append(countryCode);

                // The admin area is added only for US entries, and only when it is non-null and
                // non-empty. For example, "Austin, US, TX" compared with "Paris, FR".
                if (countryCode.equals("US") && area != null && !area.equals(""))
                {
                    location_name.append(", ").append(area);
                }

                items[i] = location_name.toString();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_location);
            // With setItems, a tap both fires the listener and closes the dialog. No OK or Cancel
            // button is added.
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    activity.onCitySelected(cities.get(item));
                }
            });
            result = builder.create();
		}
		return result;
	}
}
