/*
 * Shows tide stations in a callout list, one row per item. getAdapter passes the measurement-units
 * settings to TideItemCalloutListAdapter, whose getView reuses or inflates a row view and calls
 * fillRow. fillRow writes the station name with its formatted latitude and longitude. It then
 * fills a table whose first child is a header row and whose later rows each hold one tide event,
 * reusing rows already present, adding missing ones and removing extras.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.Tide;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.utils.ServiceUtils;
import com.belronor.android.framework.utils.StringsHelper;
import com.belronor.android.framework.utils.UnselectableArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class TideGeoCalloutItemsAdapterImpl extends AbstractGeoCalloutItemsAdapter {

    TideGeoCalloutItemsAdapterImpl(List<GeoOverlayItem> items) {
        super(items);
    }

    private TideGeoCalloutItemsAdapterImpl(Parcel source) {
        super(source);
    }

    public static final Parcelable.Creator<TideGeoCalloutItemsAdapterImpl> CREATOR = new Parcelable.Creator<TideGeoCalloutItemsAdapterImpl>() {
        public TideGeoCalloutItemsAdapterImpl createFromParcel(Parcel source) {
            return new TideGeoCalloutItemsAdapterImpl(source);
        }

        public TideGeoCalloutItemsAdapterImpl[] newArray(int size) {
            return new TideGeoCalloutItemsAdapterImpl[size];
        }
    };

    @Override
    public String getCalloutTitle(Resources res) {
        return res.getString(R.string.geo_callout_tides_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_tide_content_layout;
    }

    @Override
    public ListAdapter getAdapter(Context context, WSIMapSettingsManager settingsManager) {
        // The units settings are read once here, when the adapter is built, and used to format
        // every height.
        return new TideItemCalloutListAdapter(context, R.layout.tide_geocallout_list_item,
                R.id.tide_geocallout_content, mItems,
                settingsManager.getSettings(WSIMapMeasurementUnitsSettings.class));
    }

    /**
     * Every item must be a tide object; each row's contents are rewritten on every getView call.
     */
    private class TideItemCalloutListAdapter extends UnselectableArrayAdapter<GeoOverlayItem> {
        private WSIMapMeasurementUnitsSettings mSettings;

        public TideItemCalloutListAdapter(Context context, int resource, int textViewResourceId,
                List<GeoOverlayItem> items, WSIMapMeasurementUnitsSettings settings) {
            super(context, resource, textViewResourceId, items);
            mSettings = settings;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled view still holds the table rows of its previous item, which fillRow then
            // reuses and trims.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.tide_geocallout_list_item, null);
            }

            fillRow(v, getItem(position), getContext().getResources());
            // Only the last row hides its separator. With 3 items, rows 0 and 1 show it and row 2
            // does not. A recycled view must have it set both ways.
            if (position == (getCount() - 1)) {
                v.findViewById(R.id.geo_callout_list_separator).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.geo_callout_list_separator).setVisibility(View.VISIBLE);
            }
            return v;
        }

        protected void fillRow(View view, GeoOverlayItem item, Resources res) {
            Tide tide = item.getGeoObject().asTide();

            TextView name = (TextView) view.findViewById(R.id.tide_geo_callout_name);
            // Hemisphere letters come from the wind direction strings, N/S for latitude and E/W
            // for longitude, giving "name  -  lat/lon".
            name.setText(tide.getName()
                    + "  -  "
                    + StringsHelper.formatMapCoordinates(
                            res.getString(R.string.wind_direction_n),
                            res.getString(R.string.wind_direction_s),
                            (float) tide.getPosition().latitude)
                    + "/"
                    + StringsHelper.formatMapCoordinates(
                            res.getString(R.string.wind_direction_e),
                            res.getString(R.string.wind_direction_w),
                            (float) tide.getPosition().longitude));
            TableLayout table = (TableLayout) view.findViewById(R.id.tide_geocallout_table);

            // The header row may come from a recycled view, so it is made visible and relabelled
            // each time.
            table.getChildAt(0).setVisibility(View.VISIBLE);
            // headers
            ((TextView) table.getChildAt(0).findViewById(R.id.tide_geo_callout_time_column))
                    .setText(res.getString(R.string.tide_time));
            ((TextView) table.getChildAt(0).findViewById(R.id.tide_geo_callout_height_column))
                    .setText(R.string.tide_height);
            ((TextView) table.getChildAt(0).findViewById(R.id.tide_geo_callout_type_column))
                    .setText(R.string.tide_name);

            // The three lists are read in parallel by index, so types and heights need at least as
            // many entries as times.
            List<String> times = tide.getTideTimes();
            List<String> types = tide.getTideTypes();
            List<String> heights = tide.getTideHeights();

            // Example with 3 times and a recycled table of 6 children: rows 1 to 3 are reused, and
            // the call after the loop removes 2 views from index 4. With 5 times and 4 children,
            // rows 4 and 5 are inflated, and the removal count is 0.
            for (int i = 0; i < times.size(); i++) {
                TableRow row;
                // row 0 holds the headers, so data rows start at index 1;
                // existing rows are reused
                if(table.getChildAt(i+1)!=null){
                    row = (TableRow) table.getChildAt(i+1);
                }
                else{
                    //adding row if it not been added yet
                    LayoutInflater vi = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = (TableRow) vi.inflate(R.layout.tide_geocallout_item_row, null);
                    table.addView(row);
                }
                TextView time = (TextView)row.findViewById(R.id.tide_geo_callout_time_column);
                TextView height = (TextView)row.findViewById(R.id.tide_geo_callout_height_column);
                TextView type = (TextView)row.findViewById(R.id.tide_geo_callout_type_column);


                // Each time string is parsed with the Date(String) constructor and reformatted
                // with the localized pattern resource; a new formatter is built for every row.
                Date date = new Date(times.get(i));
                SimpleDateFormat formatter = new SimpleDateFormat();
                formatter.applyPattern(res.getString(R.string.geo_callout_time_pattern));
                time.setText(formatter.format(date));
                type.setText(types.get(i));
                height.setText(StringsHelper.applyHeightUnitsForValue(res,
                        ServiceUtils.getFloatValue(heights.get(i)), mSettings));
            }
            // drop rows left over from a previously shown station
            table.removeViews(times.size() + 1, table.getChildCount() - times.size() - 1);
        }
    }
}
