package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;

/**
 * Asks whether to reset the app; on OK the settings screen resets it.
 */
public class SettingsAppResetDialogFragment extends SettingsBaseDialogFragment {

    public static SettingsAppResetDialogFragment newInstance() {
        return new SettingsAppResetDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SettingsActivity activity = (SettingsActivity) getActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.reset)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onAppResetClicked();
                    }
                })
                .create();
    }
}
