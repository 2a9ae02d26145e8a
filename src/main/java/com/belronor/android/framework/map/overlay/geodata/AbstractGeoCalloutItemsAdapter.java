package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoObject;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.utils.UnselectableArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the callouts of the geodata items: a callout lists the tapped items of one kind, one row each (icon and
 * description), under the title of that kind. {@link #create(List)} picks the callout for the items' kind.
 */
public abstract class AbstractGeoCalloutItemsAdapter implements GeoCalloutItemsAdapter {

    protected final List<GeoOverlayItem> mItems;

    AbstractGeoCalloutItemsAdapter(List<GeoOverlayItem> items) {
        mItems = new ArrayList<GeoOverlayItem>(items);
    }

    protected AbstractGeoCalloutItemsAdapter(Parcel source) {
        mItems = new ArrayList<GeoOverlayItem>();
        source.readList(mItems, getClass().getClassLoader());
    }

    /** The callout for tapped items of one kind (the kind of the first item). */
    public static GeoCalloutItemsAdapter create(List<GeoOverlayItem> items) {
        GeoObject first = items.get(0).getGeoObject();
        switch (first.getClass().getSimpleName()) {
            case "StormCell":
                return new StormCellGeoCalloutItemsAdapterImpl(items);
            case "HurricanePosition":
                return new HurricanePositionGeoCalloutItemsAdapterImpl(items);
            case "Tide":
                return new TideGeoCalloutItemsAdapterImpl(items);
            case "Earthquake":
                return new EarthquakeGeoCalloutItemsAdapterImpl(items);
            case "TrafficIncident":
                return new TraffIncidentGeoCalloutItemsAdapterImpl(items);
            case "CoastalPolygon":
                return new CoastalGeoCalloutItemsAdapterImpl(items);
            case "WatchWarningPolygon":
                return new WatchWarningGeoCalloutItemsAdapterImpl(items);
            default:
                throw new IllegalArgumentException("No callout for " + first.getClass().getName());
        }
    }

    @Override
    public boolean requireLoadOfAdditionData() {
        return false;
    }

    /** Nothing more to load: reports at once that the data is complete. */
    @Override
    public void loadItemsAdditionalData(Handler uiHandler, WSIMapSettingsManager settingsManager) {
        uiHandler.sendEmptyMessage(GEO_COLLECTION_ADDITIONAL_DATA_UPDATE_FINISHED);
    }

    /** Names the content after the callout, for accessibility services. */
    @Override
    public void initCalloutContent(View calloutContent) {
        calloutContent.setContentDescription(getCalloutTitle(calloutContent.getResources()));
    }

    /** One row an item: its marker icon (if it has one) and its description. */
    @Override
    public ListAdapter getAdapter(Context context, WSIMapSettingsManager settingsManager) {
        return new UnselectableArrayAdapter<GeoOverlayItem>(context, R.layout.geo_callout_list_item,
                R.id.geo_callout_text, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                GeoOverlayItem item = getItem(position);
                ((TextView) view.findViewById(R.id.geo_callout_text)).setText(item.getDescription(getContext()));
                ImageView icon = (ImageView) view.findViewById(R.id.geo_callout_icon);
                int iconResId = item.getIconResId();
                icon.setVisibility(iconResId != 0 ? View.VISIBLE : View.GONE);
                if (iconResId != 0) {
                    icon.setImageResource(iconResId);
                }
                return view;
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mItems);
    }
}
