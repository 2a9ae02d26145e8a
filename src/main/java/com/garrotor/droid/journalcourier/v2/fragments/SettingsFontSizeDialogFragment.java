/*
 * Single-choice dialog for the text size, hosted by SettingsActivity. newInstance sets both the
 * current and the selected position from the stored font size, list taps move only the selected
 * one, and OK sends the selected position to the activity only if it differs from the current one.
 * Both positions are saved to the bundle and read back on recreation.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;

public class SettingsFontSizeDialogFragment extends SettingsBaseDialogFragment
{
    /**
     * Starting at -1 means no row is checked until a position is assigned.
     */
    private int selectedFontSizeMode = -1;
    private int currentFontSizeMode = -1;

    public static SettingsFontSizeDialogFragment newInstance()
    {
        SettingsFontSizeDialogFragment f = new SettingsFontSizeDialogFragment();
        f.setSelectedFontSize(SettingsManager.getInstance().getFontSize().getPos());
        return f;
    }

    private void setSelectedFontSize(int size)
    {
        // Setting both at once means OK reports no change until the user taps a different row.
        currentFontSizeMode = selectedFontSizeMode = size;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("selectedFontSizeMode", selectedFontSizeMode);
        bundle.putInt("currentFontSizeMode", currentFontSizeMode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final SettingsActivity activity = (SettingsActivity)getActivity();

        if (savedInstanceState != null)
        {
            // A missing key falls back to -1, which leaves no row checked.
            selectedFontSizeMode = savedInstanceState.getInt("selectedFontSizeMode", -1);
            currentFontSizeMode = savedInstanceState.getInt("currentFontSizeMode", -1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_size);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if ( currentFontSizeMode != selectedFontSizeMode )
                {
                    activity.onSettingsFontSizeSelected(selectedFontSizeMode);
                }
            }
        });
        // The row index is passed to onSettingsFontSizeSelected unchanged, so getFontSizeNames()
        // must list names in the same order as the positions getPos() returns. For example, with
        // stored position 2 the third row starts checked; tapping the first row and pressing OK
        // sends 0.
        ListAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice, SettingsManager.FontSize.getFontSizeNames());
        builder.setSingleChoiceItems(adapter, selectedFontSizeMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                selectedFontSizeMode = which;
            }
        });
        return builder.create();
    }
}
