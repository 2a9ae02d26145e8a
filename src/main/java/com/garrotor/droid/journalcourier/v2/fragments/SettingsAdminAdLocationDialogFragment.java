/*
 * Dialog for typing a latitude and longitude. Its base class allows only SettingsActivity as host.
 * newInstance pre-fills both values from the stored admin ad location, or leaves them empty when
 * none is stored. The edit fields are built in code. Their current text is saved across recreation
 * and restored before the fields are filled. OK passes both trimmed strings to the activity, and
 * Cancel only closes.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.SettingsActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

public class SettingsAdminAdLocationDialogFragment extends SettingsBaseDialogFragment
{
    /**
     * Kept as fields so onSaveInstanceState and the OK listener can read the current input. They
     * stay null until onCreateDialog builds them.
     */
    private EditText editTextLat;
    private EditText editTextLong;
    /**
     * Empty defaults make the fields show blank when no location is stored.
     */
    private String valueLat = "";
    private String valueLong = "";

    public static SettingsAdminAdLocationDialogFragment newInstance()
    {
        SettingsAdminAdLocationDialogFragment f = new SettingsAdminAdLocationDialogFragment();

        Location loc_old = SettingsManager.getInstance().getAdminAdLocation();

        if ( loc_old != null)
        {
            // String.valueOf gives the double's decimal text, e.g. 48.5 becomes "48.5", which is
            // what the field displays.
            f.valueLat = String.valueOf(loc_old.getLatitude());
            f.valueLong = String.valueOf(loc_old.getLongitude());

            Logger.logDebug("-- old location: " + f.valueLat + "  ,  " + f.valueLong);
        }
        else
        {
            Logger.logDebug("-- NO old location --");
        }

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The null checks cover a save that happens before onCreateDialog has built the fields. In
        // that case the key is simply not written.
        if (editTextLat != null)
        {
            bundle.putString("input_lat", editTextLat.getText().toString());
        }

        if (editTextLong != null)
        {
            bundle.putString("input_long", editTextLong.getText().toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // On recreation the text the user had typed replaces the values from newInstance, so
            // edits not yet confirmed survive rotation.
            valueLat = savedInstanceState.getString("input_lat");
            valueLong = savedInstanceState.getString("input_long");
        }

        final SettingsActivity activity = (SettingsActivity)getActivity();

        // Converts 10 dip to pixels for the screen density. The result is used for the layout
        // padding and for the gap above the longitude label.
        int dip10 = VerveUtils.pixFromDip(10, activity);//10dip

        LinearLayout inputLayout = new LinearLayout(activity);
        inputLayout.setOrientation(LinearLayout.VERTICAL);
        inputLayout.setPadding(dip10, dip10, dip10 ,dip10);

        TextView text_lat = new TextView(activity);
        text_lat.setText(R.string.latitude_);

        editTextLat = new EditText(activity);
        editTextLat.setText(valueLat);

        TextView text_long = new TextView(activity);
        text_long.setText(R.string.longitude_);
        text_long.setPadding(0, dip10, 0, 0);

        editTextLong = new EditText(activity);
        editTextLong.setText(valueLong);

        // The order of the addView calls sets the vertical order: latitude label, latitude field,
        // longitude label, longitude field, each at full width.
        inputLayout.addView(text_lat, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputLayout.addView(editTextLat, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputLayout.addView(text_long, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inputLayout.addView(editTextLong, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.enter_location);
        builder.setCancelable(true);
        builder.setView(inputLayout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The trimmed text is passed on as strings without parsing. Turning it into
                // numbers is left to the activity's method.
                activity.onAdminAdLocationChanged(
                    editTextLat.getText().toString().trim(),
                    editTextLong.getText().toString().trim()
                );
            }
        });
        return builder.create();
    }
}
