/*
 * Supplies the callout content for watch/warning polygons on the map: a fixed title string, a
 * content layout, and a list adapter that renders one row per overlay item. Each row is tinted
 * with its polygon's fill colour at partial opacity and gets a text colour chosen against that
 * tint. Its title is looked up in string resources by the geo object's type and subtype. The class
 * is Parcelable through CREATOR and the Parcel constructor, and the superclass holds and parcels
 * the item list.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.WatchWarningPolygon;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.map.settings.WSIMapSettingsManager;
import com.belronor.android.framework.utils.ResourceUtils;
import com.belronor.android.framework.utils.UnselectableArrayAdapter;

import java.util.List;

class WatchWarningGeoCalloutItemsAdapterImpl extends AbstractGeoCalloutItemsAdapter {

    /**
     * Parcelable needs this static CREATOR; createFromParcel passes the Parcel to the private
     * constructor so the superclass can restore the items in the order it wrote them.
     */
    public static final Parcelable.Creator<WatchWarningGeoCalloutItemsAdapterImpl> CREATOR = new Parcelable.Creator<WatchWarningGeoCalloutItemsAdapterImpl>() {
        @Override
        public WatchWarningGeoCalloutItemsAdapterImpl createFromParcel(Parcel in) {
            return new WatchWarningGeoCalloutItemsAdapterImpl(in);
        }

        @Override
        public WatchWarningGeoCalloutItemsAdapterImpl[] newArray(int size) {
            return new WatchWarningGeoCalloutItemsAdapterImpl[size];
        }
    };

    WatchWarningGeoCalloutItemsAdapterImpl(List<GeoOverlayItem> items) {
        super(items);
    }

    private WatchWarningGeoCalloutItemsAdapterImpl(Parcel source) {
        super(source);
    }

    @Override
    public String getCalloutTitle(Resources res) {
        return res.getString(R.string.ww_callout_title);
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_watchwarning_content_layout;
    }

    /**
     * A new adapter is built on every call over the shared mItems list. The description view id is
     * passed as the ArrayAdapter text view so the base class can bind it before getView overwrites
     * it.
     */
    @Override
    public ListAdapter getAdapter(Context context, WSIMapSettingsManager settingsManager) {
        return new WWGeoCalloutListAdapter(context, R.layout.geo_callout_ww_list_item,
                R.id.geo_callout_ww_desc, mItems);
    }

    protected class WWGeoCalloutListAdapter extends
            UnselectableArrayAdapter<GeoOverlayItem> {

        /**
         * Alpha is out of 255, so 128 makes the row fill roughly half transparent.
         */
        private static final int ROW_BACKGROUND_ALPHA = 128;
        private static final String WEATHER_ALERT_PREFIX = "wa";
        private static final String WW_TYPE_PREFIX = "ww_type_";
        private static final String WW_SUBTYPE_PREFIX = "ww_subtype_";

        /**
         * Creates the list adapter for the given watch/warning items.
         */
        public WWGeoCalloutListAdapter(Context context, int resource, int textViewResourceId,
                List<GeoOverlayItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter first inflates or reuses the row and puts the item's toString into the
            // description view; everything below restyles the row and replaces that text.
            View view = super.getView(position, convertView, parent);
            GeoOverlayItem item = getItem(position);
            // Each item must be a polygon overlay item with a style; for example, an opaque red
            // fill becomes red at alpha 128.
            int backgroundColor = ResourceUtils.applyAlpha(
                    item.asPolygonOverlayItem().getStyle().fillColor, ROW_BACKGROUND_ALPHA);
            View row = view.findViewById(R.id.gc_ww_row);
            row.setBackgroundColor(backgroundColor);
            int calloutBackground = getContext().getResources().getColor(R.color.geo_callout_background);
            // The text colour is chosen from the colour the row actually shows, which is the
            // translucent fill blended over the callout background, not from the raw fill.
            int textColor = ResourceUtils.getTextColor(ResourceUtils.blendColors(backgroundColor,
                    calloutBackground));
            TextView title = ((TextView) view.findViewById(R.id.geo_callout_ww_title));
            title.setTextColor(textColor);
            title.setText(getRawTitle(item));
            TextView desc = ((TextView) view.findViewById(R.id.geo_callout_ww_desc));
            desc.setTextColor(textColor);
            desc.setText(item.getDescription(getContext()));
            return view;
        }

        /**
         * The item's geo object must be a watch/warning polygon.
         */
        private String getRawTitle(GeoOverlayItem item) {
            Context appContext = getContext();
            WatchWarningPolygon watchWarningPolygon = item.getGeoObject()
                    .asWatchWarningPolygon();
            StringBuilder sb = new StringBuilder();
            // For type T and subtype S this forms the resource key wa_T_S.
            sb.append(WEATHER_ALERT_PREFIX)
                    .append("_")
                    .append(watchWarningPolygon.getType()).append("_")
                    .append(watchWarningPolygon.getSubType());
            String title = ResourceUtils.getString(sb.toString(), appContext);
            if (title == null) {
                if (MapConfigInfo.DEBUG) {
                    Log.d(getClass().getSimpleName(), "getRowTitle: no title found for key = " + sb.toString());
                }
                // Fall back to composing the title from the subtype and type strings
                sb.setLength(0);
                sb.append(ResourceUtils.getString(WW_SUBTYPE_PREFIX + watchWarningPolygon.getSubType(), appContext))
                  .append(' ');
                sb.append(ResourceUtils.getString(WW_TYPE_PREFIX + watchWarningPolygon.getType(), appContext));
                title = sb.toString();
            }
            return title;
        }
    }
}
