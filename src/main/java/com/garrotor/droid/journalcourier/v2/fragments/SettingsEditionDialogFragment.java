/*
 * Single-choice dialog that picks an edition locale from a list the caller supplies, hosted by
 * SettingsActivity. The list is not put in the bundle. Instead, onSaveInstanceState parks it in
 * the API object's orientation cache, and onCreateDialog takes it back after recreation and then
 * clears the cache. If no cached list is found, the dialog dismisses itself and asks the activity
 * to load locales again. OK reports the selected Locale only when its index differs from the one
 * current at open.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.garrotor.capi.Locale;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.List;

public class SettingsEditionDialogFragment extends SettingsBaseDialogFragment
{
    private List<Locale> locales;
    private int currentLocaleIndex;
    private int selectedLocaleIndex;

    public static SettingsEditionDialogFragment newInstance(List<Locale> locales, int currentLocaleIndex, int selectedLocaleIndex)
    {
        SettingsEditionDialogFragment f = new SettingsEditionDialogFragment();
        f.locales = locales;
        f.currentLocaleIndex = currentLocaleIndex;
        f.selectedLocaleIndex = selectedLocaleIndex;
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        bundle.putInt("currentLocaleIndex", currentLocaleIndex);
        bundle.putInt("selectedLocaleIndex", selectedLocaleIndex);
        // Parking the list reference in the shared cache lets the recreated instance, whose fields
        // start empty, get it back.
        VerveApplication.getInstance().getCAPI().setCachedLocalesOnOrientation(locales);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final SettingsActivity activity = (SettingsActivity)getActivity();

        // locales is null here only on a recreated instance. A first creation keeps the list from
        // newInstance and skips the cache.
        if ( locales == null && savedInstanceState != null )
        {
            locales = VerveApplication.getInstance().getCAPI().getCachedLocalesOnOrientation();
            // -1 is the fallback when a key is missing from the bundle.
            currentLocaleIndex = savedInstanceState.getInt("currentLocaleIndex", -1);
            selectedLocaleIndex = savedInstanceState.getInt("selectedLocaleIndex", -1);

            if ( locales == null )
            {
                // With nothing to show, the fragment dismisses itself and asks the activity for
                // locales. A base dialog is returned because the method must return one.
                dismiss();
                activity.onAppEditionLocalesNeeded();
                return super.onCreateDialog(savedInstanceState);
            }
        }

        // Clearing the cache on every path that builds the list stops a later recreation from
        // picking up this stale list.
        VerveApplication.getInstance().getCAPI().setCachedLocalesOnOrientation(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_locale);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if ( currentLocaleIndex != selectedLocaleIndex )
                {
                    activity.onAppEditionSelected(locales.get(selectedLocaleIndex));
                }
            }
        });
        ListAdapter adapter = new ArrayAdapter<Locale>(getActivity(), android.R.layout.select_dialog_singlechoice, locales);
        // selectedLocaleIndex decides the checked row. Taps change only this index, and the OK
        // listener reads locales at that position.
        builder.setSingleChoiceItems(adapter, selectedLocaleIndex, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                selectedLocaleIndex = which;
            }
        });
        return builder.create();
    }
}
