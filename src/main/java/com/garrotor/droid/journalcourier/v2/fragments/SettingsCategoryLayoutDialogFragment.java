/*
 * Single-choice dialog for the admin category layout mode, hosted by SettingsActivity. Modes are
 * handled as enum ordinals. newInstance sets both the current and the selected ordinal from
 * SettingsManager, list taps change only the selected one, and OK reports the chosen enum value
 * only when it differs from the current one. Both ordinals are saved and restored across
 * recreation.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;

public class SettingsCategoryLayoutDialogFragment extends SettingsBaseDialogFragment
{
    /**
     * Ordinal of the row last tapped. It also decides which row is checked when the dialog is
     * built.
     */
    private int selectedCategoryLayoutMode;
    /**
     * Ordinal of the stored mode when the dialog opened. The OK listener compares against it to
     * tell whether anything changed.
     */
    private int currentCategoryLayoutMode;

    public static SettingsCategoryLayoutDialogFragment newInstance()
    {
        SettingsCategoryLayoutDialogFragment f = new SettingsCategoryLayoutDialogFragment();
        int value = SettingsManager.getInstance().getAdminCategoryLayoutMode().ordinal();
        f.currentCategoryLayoutMode = f.selectedCategoryLayoutMode = value;
        return f;
    }

    @Override
    public void onDestroy()
    {
        Logger.logDebug("-- onDestroy");

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        Logger.logDebug("-- onSaveInstanceState");

        super.onSaveInstanceState(bundle);
        bundle.putInt("selectedCategoryLayoutMode", selectedCategoryLayoutMode);
        bundle.putInt("currentCategoryLayoutMode", currentCategoryLayoutMode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // THUMBNAILS' ordinal is the fallback used only when a key is missing from the bundle.
            currentCategoryLayoutMode = savedInstanceState.getInt("currentCategoryLayoutMode", SettingsManager.CategoryLayoutMode.THUMBNAILS.ordinal());
            selectedCategoryLayoutMode = savedInstanceState.getInt("selectedCategoryLayoutMode", SettingsManager.CategoryLayoutMode.THUMBNAILS.ordinal());
        }

        final SettingsActivity activity = (SettingsActivity)getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.category_layout);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if ( currentCategoryLayoutMode != selectedCategoryLayoutMode )
                {
                    // values()[ordinal] maps the row index back to the enum, so row index and
                    // ordinal must be the same number. That means getNames() has to list names in
                    // values() order.
                    activity.onAdminCategoryLayoutSelected(SettingsManager.CategoryLayoutMode.values()[selectedCategoryLayoutMode]);
                }
            }
        });
        // The platform single-choice row layout shows a radio button beside each mode name.
        ListAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, SettingsManager.CategoryLayoutMode.getNames());
        // For example, if the stored mode has ordinal 0, tapping the second row sets the selection
        // to 1, and OK then reports values()[1].
        builder.setSingleChoiceItems(adapter, selectedCategoryLayoutMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                selectedCategoryLayoutMode = which;
            }
        });
        return builder.create();
    }
}
