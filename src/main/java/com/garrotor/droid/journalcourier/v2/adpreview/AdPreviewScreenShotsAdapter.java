package com.garrotor.droid.journalcourier.v2.adpreview;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ad preview screenshots (the JPEG files the capture button saves), newest first, each with a check box to select
 * it for deletion or mailing.
 */
public class AdPreviewScreenShotsAdapter extends BaseAdapter {

    /**
     * Accepts the screenshot files.
     */
    public static class JpgFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isFile() && file.getName().toLowerCase().endsWith(".jpg");
        }
    }

    private final Context context;
    private final List<File> files = new ArrayList<File>();
    private final Set<File> selected = new HashSet<File>();

    public AdPreviewScreenShotsAdapter(Context context) {
        this.context = context;
        refresh();
    }

    /**
     * @return the screenshot files, newest first
     */
    static List<File> listScreenShots() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "AdPreviewScreenShots");
        File[] found = dir.listFiles(new JpgFileFilter());
        List<File> result = new ArrayList<File>(found != null ? Arrays.asList(found) : Collections.<File>emptyList());
        // the names are capture times (yyyyMMdd_HHmmss)
        Collections.sort(result, Collections.reverseOrder());
        return result;
    }

    public void refresh() {
        files.clear();
        files.addAll(listScreenShots());
        selected.retainAll(files);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ad_preview_parameters_item, parent, false);
            convertView.findViewById(R.id.parameterValue).setVisibility(View.GONE);
            // each screenshot has its selection box
            convertView.findViewById(R.id.message_checkbox).setVisibility(View.VISIBLE);
        }
        final File file = files.get(position);
        ((TextView) convertView.findViewById(R.id.parameterLabel)).setText(file.getName());
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.message_checkbox);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selected.contains(file));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selected.add(file);
                } else {
                    selected.remove(file);
                }
            }
        });
        return convertView;
    }

    public void selectAll() {
        selected.addAll(files);
        notifyDataSetChanged();
    }

    public void unselectAll() {
        selected.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public boolean isSelected(File file) {
        return selected.contains(file);
    }

    /**
     * Deletes the selected screenshot files.
     */
    public void deleteSelected() {
        for (File file : selected) {
            if (!file.delete()) {
                Logger.logWarning("Cannot delete screenshot " + file);
            }
        }
        selected.clear();
        refresh();
    }
}
