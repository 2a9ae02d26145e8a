package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.capi.PartnerModules;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.fragments.OKDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * This activity lists the options of the "About" section of the application.
 *
 * This class also is used to toggle the "admin" user mode by tapping on the "powered by" image 4 times.
 */
public class SettingsAboutActivity
    extends VerveFragmentActivity
    implements View.OnClickListener {

    /**
     * Different variants of the options on what user can select to view.
     */
    public enum SettingsAboutType {
        UNKNOWN,
        ABOUT_APPLICATION,  // SHow the application name
        ABOUT_VERSION,  // Show application version
        ABOUT_REF,  // Show our "reference number", whatever it means
        ABOUT_LEGAL,  // Show legal stuff (trademarks, attributions, etc)
        ABOUT_POWERED_BY,  // Show "powered by Verve" slogan -- and allows to toggle admin mode by pressing it 4 times.
    }

    // counts taps on the logo to toggle admin mode
    private int logoClickedCount = 0;

    private LinearLayout settingsContainer;

    /**
     * Create new instance of the activity. Activity has no special parameters.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsAboutActivity.class);
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.settings_about_activity);
        // This must be set here because onVResume uses the container without a null check.
        settingsContainer = (LinearLayout) findViewById(R.id.settingsContainer);

        //set header title
        TextView titleTxt = (TextView) findViewById(R.id.text_title);
        titleTxt.setText(R.string.about);

        //set "back" button
        Button buttonBack = (Button) findViewById(R.id.button_close);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Show the data.
     *
     * When adding new option to the list be sure to add it's visual representation here as well.
     *
     * @param resumedAfterFullscreenAd If set to true then it means that the activity was resumed after it was
     * paused by showing a fullscreen Ad.
     */
    @Override
    protected void onVResume(boolean resumedAfterFullscreenAd) {
        super.onVResume(resumedAfterFullscreenAd);

        // Dynamically generate all rows
        LayoutInflater inflater = getLayoutInflater();
        // onVResume runs on every resume, including after a fullscreen ad, so the old rows are
        // removed first. Without this each resume would append a second copy of every row.
        settingsContainer.removeAllViews();
        View item;

        // Application name
        item = inflater.inflate(R.layout.settings_item, null);
        ((TextView) item.findViewById(R.id.textLeft)).setText(R.string.application);
        ((TextView) item.findViewById(R.id.textRight)).setText(R.string.app_name);
        // onClick dispatches on this tag. Only the legal and powered-by rows get a click listener,
        // so the other tags are only markers.
        item.setTag(SettingsAboutType.ABOUT_APPLICATION); // store category type as tag
        settingsContainer.addView(item);

        // Application version
        item = inflater.inflate(R.layout.settings_item, null);
        ((TextView) item.findViewById(R.id.textLeft)).setText(R.string.application_version);

        ((TextView) item.findViewById(R.id.textRight)).setText(
            VerveApplication.getInstance().getCAPI().getApiInfo().getApplicationVersion()
            + " (" + getString(R.string.app_revision) + ")"
        );

        item.setTag(SettingsAboutType.ABOUT_VERSION); // store category type as tag
        settingsContainer.addView(item);

        // Application reference number
        item = inflater.inflate(R.layout.settings_item, null);
        ((TextView) item.findViewById(R.id.textLeft)).setText(R.string.application_ref);
        ((TextView) item.findViewById(R.id.textRight)).setText(VerveApplication.getInstance().getCAPI().getApiInfo().getRegistrationId());
        item.setTag(SettingsAboutType.ABOUT_REF); // store category type as tag
        settingsContainer.addView(item);

        // Legal stuff
        item = inflater.inflate(R.layout.settings_item_with_arrow, null);
        ((TextView) item.findViewById(R.id.textLeft)).setText(R.string.application_legal);
        // No value for this option
        item.setOnClickListener(this);
        item.setTag(SettingsAboutType.ABOUT_LEGAL); // store category type as tag
        settingsContainer.addView(item);

        // Powered by
        item = inflater.inflate(R.layout.settings_item_powered_by, null);
        item.setOnClickListener(this);
        item.setTag(SettingsAboutType.ABOUT_POWERED_BY); // store category type as tag
        settingsContainer.addView(item);

        // Track analytics event
        VerveApplication.getInstance().getCAPI().reportCustomPageview(null, null, PartnerModules.ABOUT);
    }

    @Override
    public void onClick(View v) {
        SettingsAboutType type;
        try {
            // A tag that is not a SettingsAboutType makes the cast throw, and the row is then
            // treated as UNKNOWN and only logged.
            type = (SettingsAboutType) v.getTag();
        } catch (Exception e) {
            type = SettingsAboutType.UNKNOWN;
        }
        switch (type) {
            case ABOUT_LEGAL: // show legal stuff in a popup dialog
                OKDialogFragment legalDialog = OKDialogFragment.newInstance(getResources().getString(R.string.application_legal), readLegal());
                legalDialog.show(getSupportFragmentManager(), "legal_dialog");
                break;

            case ABOUT_POWERED_BY: // toggle admin/normal mode after tapping the logo 4 times
                // The count is kept for the life of the activity instance, so the four taps need
                // not be quick or in a row. For example, taps 1–3 do nothing, tap 4 toggles the
                // mode, and tap 8 toggles it back.
                logoClickedCount++;
                if (logoClickedCount >= 4) {
                    // The target mode is taken from the current mode before anything is stored, so
                    // each fourth tap flips it.
                    SettingsManager.UserMode mode_new = SettingsManager.getInstance().isAdmin() ? SettingsManager.UserMode.NORMAL : SettingsManager.UserMode.ADMIN;
                    logoClickedCount = 0;
                    SettingsManager.getInstance().setUserMode(mode_new);
                    String usermode;
                    // The mode is read back after setUserMode, so the toast shows what
                    // SettingsManager now reports rather than the value that was requested.
                    if (SettingsManager.getInstance().isAdmin()) {
                        usermode = getResources().getString(R.string.user_mode_admin);
                    } else {
                        usermode = getResources().getString(R.string.user_mode_normal);
                    }

                    // The toast uses the application context, and the mode name is inserted into
                    // the user_mode_active format string.
                    Toast.makeText(VerveApplication.getInstance(), String.format(getResources().getString(R.string.user_mode_active), usermode), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Logger.logDebug("Settings type: " + type.toString() + " ?!?");
                break;
        }

    }

    /**
     * Read the legal information from the legal.txt file.
     *
     * @return String containing the legal stuff.
     */
    public String readLegal() {
        String result;
        try {
            InputStream is = VerveApplication.getInstance().getAssets().open("legal.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at end of stream. Each chunk writes just count bytes, so a
            // short last read adds no stale buffer bytes.
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            is.close();
            // The whole asset is buffered in memory and decoded with the platform default charset.
            result = new String(out.toByteArray());
        }
        catch (Exception e) {
            // Any failure to open or read the asset shows this fallback text instead of an
            // exception. The dialog always gets some text.
            result = getResources().getString(R.string.no_legal_information);
        }
        return result;
    }
}
