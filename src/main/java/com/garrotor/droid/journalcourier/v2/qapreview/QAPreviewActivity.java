/*
 * Lists ad unit sizes for QA preview, with a selection checkbox and an enable switch on each row,
 * all supplied by QAPreviewListAdapter. Tapping a row opens QAPreviewParametersActivity for that
 * position. The menu button toggles a VerveOptionsMenu whose items select, unselect, delete the
 * selected rows, delete all rows, or open the global mediation chain screen. Menu items are
 * identified by OptionItems ordinals, so menu creation, click handling and the update methods must
 * all use ordinal() for ids to match. On every resume the list is rebuilt from settings.
 */
package com.garrotor.droid.journalcourier.v2.qapreview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenu;
import com.garrotor.droid.journalcourier.common.VerveOptionsMenuListener;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;

import java.util.Locale;

public class QAPreviewActivity extends VerveFragmentActivity implements VerveOptionsMenuListener {

    /**
     * Shared by the list, the menu click handler and the menu update methods.
     */
    private QAPreviewListAdapter adapter;
    private VerveOptionsMenu optionsMenu;
    private View menuView;

    /**
     * Ordinals serve as menu item ids. Reordering these constants changes the ids but keeps them
     * consistent, as long as every use goes through ordinal().
     */
    private enum OptionItems {
        ITEM_SELECT_ALL,
        ITEM_UNSELECT_ALL,
        ITEM_DELETE,
        ITEM_DELETE_ALL,
        ITEM_MEDIATION_CHAIN
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        setContentView(R.layout.qa_preview_activity);
        ListView list = (ListView) findViewById(R.id.adunitList);
        adapter = new QAPreviewListAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the row position is passed, not the item itself.
                Intent intent = QAPreviewParametersActivity.createIntent(QAPreviewActivity.this, position);
                startActivity(intent);
            }
        });

        TextView screenTitleTV = (TextView) findViewById(R.id.textLeft);
        screenTitleTV.setText(getString(R.string.qa_preview_settings));
        ImageButton backButton = (ImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QAPreviewActivity.this.finish();
            }
        });
        // The menu must exist before the click listener below can reach optionsMenu.
        createVerveOptionsMenu();
        menuView = findViewById(R.id.menuImage);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isVisible = optionsMenu.isOptionsMenuVisible();
                optionsMenu.showOptionsMenu(!isVisible);
                if (menuView.getVisibility() == View.VISIBLE) {
                    // The delete count and item visibility are recomputed from the adapter at each
                    // tap, not when a checkbox changes.
                    updateOptionsMenuItemsText();
                    updateOptionsMenuItemsVisibility();
                }
            }
        });
    }

    private void createVerveOptionsMenu() {
        // Insertion order sets the display order, with the mediation chain first. The ids come
        // from ordinals, so display order and enum order are independent.
        optionsMenu = new VerveOptionsMenu((ViewGroup) findViewById(R.id.optionsMenuParent), this);
        optionsMenu.addMenuItem(getString(R.string.qa_preview_global_mediation_chain), OptionItems.ITEM_MEDIATION_CHAIN.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_select_all), OptionItems.ITEM_SELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_unselect_all), OptionItems.ITEM_UNSELECT_ALL.ordinal());
        optionsMenu.addMenuItem(getString(R.string.rich_push_menu_delete), OptionItems.ITEM_DELETE.ordinal());
        optionsMenu.addMenuItem(getString(R.string.qa_preview_adunit_parameters_delete_all), OptionItems.ITEM_DELETE_ALL.ordinal());
    }

    /**
     * Dispatches on the ordinal id; an id that matches no constant does nothing.
     */
    @Override
    public void onItemClicked(int itemId) {
        if (itemId == OptionItems.ITEM_SELECT_ALL.ordinal()) {
            adapter.selectAll();
        } else if (itemId == OptionItems.ITEM_UNSELECT_ALL.ordinal()) {
            adapter.unselectAll();
        } else if (itemId == OptionItems.ITEM_DELETE.ordinal()) {
            adapter.deleteSelected();
        } else if (itemId == OptionItems.ITEM_DELETE_ALL.ordinal()) {
            adapter.deleteAll();
        } else if (itemId == OptionItems.ITEM_MEDIATION_CHAIN.ordinal()) {
            // An intent without extras opens the global chain view.
            Intent intent = QAPreviewMediationChainActivity.createGlobalMediationChainInten(this);
            startActivity(intent);
        }
    }

    private void updateOptionsMenuItemsText() {
        // With three rows checked, the item reads as the delete label followed by " (3)";
        // Locale.US keeps the digits ASCII.
        String selectedText = String.format(Locale.US, "%s (%d)", getString(R.string.rich_push_menu_delete), adapter.getSelectedCount());
        optionsMenu.updateMenuItemText(selectedText, OptionItems.ITEM_DELETE.ordinal());
    }

    private void updateOptionsMenuItemsVisibility() {
        int selectCount = adapter.getSelectedCount();
        // Select all is hidden when every row is checked, which includes an empty list, since 0 ==
        // 0. Unselect all needs at least one checked row. Both delete items appear whenever there
        // are rows, even if none are checked.
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_SELECT_ALL.ordinal(), adapter.getCount() == selectCount ? View.GONE : View.VISIBLE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_UNSELECT_ALL.ordinal(), selectCount > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_DELETE.ordinal(), adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
        optionsMenu.updateMenuItemVisibility(OptionItems.ITEM_DELETE_ALL.ordinal(), adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onVResume(boolean afterFullscreenAd) {
        super.onVResume(afterFullscreenAd);
        // Rebuilding creates new items whose isChecked starts false, so checkbox selections are
        // cleared on each resume.
        adapter.refreshItems();
    }
}
