/*
 * Screen for editing the ad preview parameters held by SettingsManager. onVCreate loads them into
 * an AdPreviewParametersAdapter, shows them in a list and builds an options menu whose items are
 * keyed by OptionItems ordinals; onItemClicked routes each choice to an adapter operation or a
 * settings change. Edits, additions and deletions live only in the adapter until the apply-changes
 * item copies every row back into settings. Each tap on the menu button recomputes item labels and
 * visibility from the current selection and preview setting.
 */
package com.garrotor.droid.journalcourier.v2.adpreview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenu;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenuListener;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;

import java.util.ArrayList;
import java.util.Locale;

public class AdPreviewParametersActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

    private AdPreviewParametersAdapter adapter;
    private VerveOptionsMenu optionsMenu;

    /**
     * Menu ids are these ordinals, not the order in which items are added: ITEM_CLEAR_FIELDS is
     * added fourth but has id 6.
     */
    private enum OptionItems {
        ITEM_ADD,
        ITEM_SELECT_ALL,
        ITEM_UNSELECT_ALL,
        ITEM_REMOVE,
        ITEM_APPLY_CHANGES,
        ITEM_TOGGLE_AD_PREVIEW,
        ITEM_CLEAR_FIELDS
    }

    private View menuView;

    @Override
    protected void onVCreate(final Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.ad_preview_parameter_activity);

        ListView parametersList = (ListView) findViewById(R.id.parametersList);
        adapter = new AdPreviewParametersAdapter(this);
        // Loads the stored pairs before the adapter is attached, so the list first draws with
        // them.
        adapter.initialize();
        parametersList.setAdapter(adapter);

        TextView titleText = (TextView) findViewById(R.id.textLeft);
        titleText.setText(getString(R.string.ad_preview_parameters));

        ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // Must run before the click listener below can fire, since that listener dereferences
        // optionsMenu.
        createVerveOptionsMenu();
        menuView = findViewById(R.id.menuImage);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                boolean isShowing = optionsMenu.isOptionsMenuVisible();
                optionsMenu.showOptionsMenu(!isShowing);
                // Labels and visibility are refreshed on every tap, so the delete count and toggle
                // wording match the state at that moment.
                if (menuView.getVisibility() == View.VISIBLE) {
                    updateOptionsMenuItemsText();
                    updateOptionsMenuItemsVisibility();
                }
            }
        });
    }

    /**
     * Creates the verve options menu.
     */
    private void createVerveOptionsMenu() {
        optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);
        optionsMenu.addMenuItem(getString(R.string.ad_preview_parameters_add), OptionItems.ITEM_ADD.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_clear_fields), OptionItems.ITEM_CLEAR_FIELDS.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_parameter_remove), OptionItems.ITEM_REMOVE.ordinal());
        optionsMenu.addMenuItem(getString(R.string.ad_preview_apply_changes), OptionItems.ITEM_APPLY_CHANGES.ordinal());
        optionsMenu.addMenuItem(getToggleAdPreviewString(), OptionItems.ITEM_TOGGLE_AD_PREVIEW.ordinal());
    }

    @Override
    public void onItemClicked(final int id) {
        if (id == OptionItems.ITEM_ADD.ordinal()) {
            showAdParameterDialog();
        } else if (id == OptionItems.ITEM_SELECT_ALL.ordinal()) {
            adapter.selectAll();
        } else if (id == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
            adapter.unselectAll();
        } else if (id == OptionItems.ITEM_REMOVE.ordinal()) {
            adapter.deleteSelected();
        } else if (id == OptionItems.ITEM_APPLY_CHANGES.ordinal()) {
            // Pairs are built in list order, so settings receive the rows in the order shown,
            // empty values included.
            ArrayList<Pair<String, String>> params  = new ArrayList<>();
            for (AbstractPreviewParametersAdapter.AdParameterItem item : adapter.getItems()) {
                params.add(new Pair<>(item.label, item.value));
            }

            SettingsManager.getInstance().storeAdPreviewParameters(params);
        } else if (id == OptionItems.ITEM_TOGGLE_AD_PREVIEW.ordinal()) {
            // Flips the stored flag, then handleAdPreviewButton reacts to the new state.
            boolean isEnabled = SettingsManager.getInstance().isAdPreviewEnabled();
            SettingsManager.getInstance().setAdPreviewEnabled(!isEnabled);
            handleAdPreviewButton();
        } else if (id == OptionItems.ITEM_CLEAR_FIELDS.ordinal()) {
            adapter.clearAllFields();
        }
    }

    private void updateOptionsMenuItemsText() {
        // With two rows checked this yields the delete string followed by " (2)"; Locale.US keeps
        // the digits ASCII whatever the device locale.
        String deleteItemStr = String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), adapter.getSelectedCount());
        optionsMenu.updateMenuItemText(deleteItemStr, OptionItems.ITEM_REMOVE.ordinal());
        // Wording follows the current setting, so after a toggle the next menu opening offers the
        // opposite action.
        optionsMenu.updateMenuItemText(getToggleAdPreviewString(), OptionItems.ITEM_TOGGLE_AD_PREVIEW.ordinal());
    }

    private String getToggleAdPreviewString() {
        boolean isOn = SettingsManager.getInstance().isAdPreviewEnabled();
        return isOn ? getString(R.string.ad_preview_turn_off) : getString(R.string.ad_preview_turn_on);
    }

    private void updateOptionsMenuItemsVisibility() {
        // With three rows all checked, select all is hidden while unselect all and remove stay
        // visible; with an empty list all three are hidden, since the count 0 equals the 0
        // selected.
        int nSelected = adapter.getSelectedCount();

        // select all -- hidden if all are already selected
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), adapter.getCount() == nSelected ? View.GONE : View.VISIBLE);

        // unselect all -- visible if there are selected items
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), nSelected > 0 ? View.VISIBLE : View.GONE);

        // remove -- visible if there are items
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_REMOVE.ordinal(), adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showAdParameterDialog() {
        final View dialogLayout = getLayoutInflater().inflate(R.layout.ad_preview_add_dialog, null);
        final EditText labelText = (EditText) dialogLayout.findViewById(R.id.parameterLabel);
        final EditText valueText = (EditText) dialogLayout.findViewById(R.id.parameterValue);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setPositiveButton(getString(R.string.ad_preview_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String label = labelText.getText().toString();
                String value = valueText.getText().toString();

                // A row needs a non-empty label; an empty value is accepted and stored as empty
                // text.
                if (!TextUtils.isEmpty(label)) {
                    if (value == null) {
                        value = "";
                    }

                    // add notifies the list, so the new row appears at the bottom straight away.
                    adapter.add(label, value);
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Closes without adding anything.
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
