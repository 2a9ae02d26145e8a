/*
 * Backs the QA preview list with one AdUnitItem per non-empty size of four ad unit types, read
 * from SettingsManager. Each row shows the unit and size, a checkbox for selection held only in
 * memory, and a switch that writes the enabled flag straight back to settings. Selection is lost
 * whenever refreshItems rebuilds the list. Deleting removes sizes from settings as well as from
 * the list. Every mutating method calls notifyDataSetChanged so the ListView redraws.
 */
package com.garrotor.droid.journalcourier.v2.qapreview;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;

import java.util.ArrayList;
import java.util.List;

class QAPreviewListAdapter extends BaseAdapter {

    /**
     * Ordered by unit type, then by the size order from settings; list positions index into this
     * list.
     */
    private ArrayList<AdUnitItem> items = new ArrayList<>();

    public QAPreviewListAdapter() {
        // Filled at construction so getCount is correct before the first resume.
        refreshItems();
    }

    private void initItems() {
        // Fixed unit order, which sets the grouping order of the rows.
        String[] adUnits = new String[] {"banner", "inter", "tinter", "splash"};
        for (String adUnit: adUnits) {
            ArrayList<String> adUnitSizes = SettingsManager.getInstance().getAdunitSizes(adUnit);
            for (String adUnitSize: adUnitSizes) {
                // Null or empty sizes are skipped: sizes ["320x50", ""] for banner yield one item.
                if (!TextUtils.isEmpty(adUnitSize)) {
                    items.add(new AdUnitItem(adUnit, adUnitSize, SettingsManager.getInstance().isQAPreviewAdUnitSizeEnabled(adUnit, adUnitSize)));
                }
            }
        }
    }

    public void refreshItems() {
        // Clearing first keeps repeated refreshes from adding duplicates.
        items.clear();
        initItems();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after deletions.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final AdUnitItem item = items.get(position);
        ViewHolder viewHolder;
        // Inflates a new row only when no recycled view is supplied; a recycled view gets its
        // holder back from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.qa_preview_item, viewGroup, false);

            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.adUnit_checkbox);
            viewHolder.adUnitName = (TextView) view.findViewById(R.id.adunit_textview);
            viewHolder.switchButton = (Switch) view.findViewById(R.id.adunit_switch_button);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.adUnitName.setText(String.format("%s %s", item.adUnit, item.size));
        // detach the recycled view's listener so it doesn't update the previously bound item
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(item.isChecked);
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                item.isChecked = isChecked;
            }
        });

        // Detached for the same reason as the checkbox. Otherwise setChecked would fire the old
        // listener and write the recycled row's state into settings for another item.
        viewHolder.switchButton.setOnCheckedChangeListener(null);
        viewHolder.switchButton.setChecked(item.enabled);
        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                item.enabled = isChecked;
                // Each toggle is saved at once; there is no separate save step.
                SettingsManager.getInstance().setQAPreviewAdUnitSizeEnabled(item.adUnit, item.size, item.enabled);
            }
        });

        return view;
    }

    public void selectAll() {
        handleSelectAll(true);
    }

    public void unselectAll() {
        handleSelectAll(false);
    }

    public void deleteSelected() {
        // Collected first, because removing from items inside the for-each would throw
        // ConcurrentModificationException.
        List<AdUnitItem> itemsToDelete = new ArrayList<>();
        for (AdUnitItem item: items) {
            if (item.isChecked) {
                itemsToDelete.add(item);
                SettingsManager.getInstance().removeQAAdUnitSize(item.adUnit, item.size);
            }
        }

        // AdUnitItem does not override equals, so removeAll matches by identity and removes
        // exactly the collected items.
        items.removeAll(itemsToDelete);
        notifyDataSetChanged();
    }

    /**
     * Changes only the in-memory flag; nothing is written to settings.
     */
    private void handleSelectAll(boolean isChecked) {
        for (AdUnitItem item: items) {
            item.isChecked = isChecked;
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        int selectedCount = 0;
        for (AdUnitItem item: items) {
            if (item.isChecked) {
                selectedCount += 1;
            }
        }
        return selectedCount;
    }

    /**
     * Returns the live list, not a copy; changes made through it are not shown until
     * notifyDataSetChanged runs.
     */
    public ArrayList<AdUnitItem> getItems() {
        return  items;
    }

    public void deleteAll() {
        for (AdUnitItem item: items) {
            // Every size is removed from settings before the in-memory list is cleared.
            SettingsManager.getInstance().removeQAAdUnitSize(item.adUnit, item.size);
        }
        items.clear();
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public CheckBox checkBox;
        public TextView adUnitName;
        public Switch switchButton;
    }

    /**
     * enabled mirrors settings, while isChecked is UI-only and defaults to false.
     */
    static class AdUnitItem {
        String adUnit;
        String size;
        boolean enabled;
        boolean isChecked;

        AdUnitItem(String adUnit, String size, boolean enabled) {
            this.adUnit = adUnit;
            this.size = size;
            this.enabled = enabled;
        }
    }
}
