/*
 * Backs a ListView of editable label/value rows, each with a selection checkbox. A subclass
 * supplies the starting pairs through getPreviewParameters, and initialize copies them into the
 * item list, so call initialize before attaching the adapter. getView binds a new or recycled row
 * to one item and wires listeners that write edits straight back into that item, which makes the
 * list the single store for values and selection. The bulk operations (select, unselect, delete
 * selected, clear values) work on that same list and then call notifyDataSetChanged to redraw.
 */
package com.garrotor.droid.journalcourier.v2.adpreview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPreviewParametersAdapter extends BaseAdapter {

    /**
     * Held only while add appends to the list.
     */
    private final Object listLock = new Object();

    /**
     * Decides whether rows show their checkbox; nothing in this class changes it from true.
     */
    private boolean editMode = true;

    /**
     * One row's data; isChecked starts false and is changed by the row checkbox or by the bulk
     * select methods.
     */
    public static class AdParameterItem {
        public String label;
        public String value;
        public boolean isChecked;

        public AdParameterItem(final String label, final String value) {
            this.label = label;
            this.value = value;
        }
    }

    private Context context;
    private ArrayList<AdParameterItem> items = new ArrayList<>();

    public AbstractPreviewParametersAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Appends one item per pair in the given order; a second call appends the same pairs again
     * instead of replacing them.
     */
    public void initialize() {
        ArrayList<Pair<String, String>> adPreviewParameters = getPreviewParameters();
        for (Pair<String, String> pair : adPreviewParameters) {
            items.add(new AdParameterItem(pair.first, pair.second));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so an item's id changes when rows above it are deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final AdParameterItem item = items.get(position);
        ViewHolder viewHolder;

        // A new row is inflated and its views cached in a ViewHolder tag; a recycled row reuses
        // that holder, so the findViewById lookups run once per row view.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ad_preview_parameters_item, parent, false);
            viewHolder.paramsLabel = (TextView) convertView.findViewById(R.id.parameterLabel);
            viewHolder.paramsValue = (EditText) convertView.findViewById(R.id.parameterValue);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.message_checkbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // detach the listeners of a recycled row so they don't write into the previous item
        if (viewHolder.textWatcher != null) {
            viewHolder.paramsValue.removeTextChangedListener(viewHolder.textWatcher);
        }
        viewHolder.checkBox.setOnCheckedChangeListener(null);

        viewHolder.paramsLabel.setText(item.label);
        // Runs while no watcher is attached, so loading the value into the field does not itself
        // write back to any item.
        viewHolder.paramsValue.setText(item.value);

        // A fresh watcher per bind captures this position; it is kept in the holder so the next
        // bind of this row view can remove it.
        viewHolder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each keystroke stores the full current text, so item.value tracks the field
                // without a separate save step.
                items.get(position).value = s.toString();
            }
        };
        viewHolder.paramsValue.addTextChangedListener(viewHolder.textWatcher);

        viewHolder.checkBox.setVisibility(editMode? View.VISIBLE : View.GONE);
        // Set after the old listener was cleared above, so restoring the state cannot fire it and
        // change another item.
        viewHolder.checkBox.setChecked(item.isChecked);
        viewHolder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                item.isChecked = isChecked;
            }
        });

        return convertView;

    }

    public void add(final String label, final String value) {
        synchronized (listLock) {
            items.add(new AdParameterItem(label, value));
        }
        // Redraws the list so the new row appears at the end.
        notifyDataSetChanged();
    }

    public void selectAll() {
        handleSelectAll(true);
    }

    public void unselectAll() {
        handleSelectAll(false);
    }

    /**
     * Collects first and removes afterwards, because removing inside the for-each loop would throw
     * ConcurrentModificationException. removeAll matches by identity since AdParameterItem keeps
     * Object.equals, so two rows with equal text are removed only if each one is checked.
     */
    public void deleteSelected() {
        List<AdParameterItem> itemsToDelete = new ArrayList<>();
        for (AdParameterItem item : items) {
            if (item.isChecked) {
                itemsToDelete.add(item);
            }
        }
        items.removeAll(itemsToDelete);

        notifyDataSetChanged();
    }

    private void handleSelectAll(final boolean selectAll) {
        for (AdParameterItem item : items) {
            item.isChecked = selectAll;
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        int count = 0;
        for (AdParameterItem item : items) {
            if (item.isChecked) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<AdParameterItem> getItems() {
        // Returns the live list, not a copy; the activity reads it to save the current values.
        return items;
    }

    public void clearAllFields() {
        for (AdParameterItem item : items) {
            // Labels and checkbox state are kept; only the values are emptied.
            item.value = ("");
        }

        notifyDataSetChanged();
    }

    /**
     * Source of the starting rows, read only by initialize.
     */
    protected abstract ArrayList<Pair<String, String>> getPreviewParameters();

    /**
     * Caches a row's views plus the watcher currently attached to its EditText.
     */
    private static class ViewHolder {
        public TextView paramsLabel;
        public EditText paramsValue;
        public CheckBox checkBox;
        public TextWatcher textWatcher;
    }
}
