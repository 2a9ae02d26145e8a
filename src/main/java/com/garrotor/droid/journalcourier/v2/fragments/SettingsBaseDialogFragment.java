/*
 * Base for settings dialogs. Its onAttach throws IllegalStateException unless the host is a
 * SettingsActivity, so subclasses can cast getActivity() to that type.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.garrotor.droid.journalcourier.v2.SettingsActivity;

public class SettingsBaseDialogFragment extends DialogFragment
{
	@Override
	public void onAttach(Activity activity) {
		if (!(activity instanceof SettingsActivity)) {
			throw new IllegalStateException(getClass() + " can be attached only to SettingsActivity");
		}
		super.onAttach(activity);
	}
}
