/*
 * Fills the shared parameter editor from the ad preview parameters stored in SettingsManager.
 */
package com.garrotor.droid.journalcourier.v2.adpreview;

import android.content.Context;
import android.util.Pair;

import com.garrotor.droid.journalcourier.managers.SettingsManager;

import java.util.ArrayList;

public class AdPreviewParametersAdapter extends AbstractPreviewParametersAdapter {

    public AdPreviewParametersAdapter(final Context context) {
        super(context);
    }

    @Override
    protected ArrayList<Pair<String, String>> getPreviewParameters() {
        // Read once per initialize call; edits reach settings again only through the activity's
        // apply action.
        return SettingsManager.getInstance().getAdPreviewParameters();
    }
}
