/*
 * Supplies the callout for a hurricane position and reads everything from the first item, so the
 * item list must not be empty. The title comes from the position's type and adds the storm name
 * for every type except tropical depression. initCalloutContent sets a type-specific legend label
 * only for hurricanes, cyclones and typhoons.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.HurricanePosition;

import java.util.List;

class HurricanePositionGeoCalloutItemsAdapterImpl extends AbstractGeoCalloutItemsAdapter {

    /**
     * Joins the type title and the storm name with one space: type title T and name N give "T N".
     */
    private static final String HURRICANE_CALLOUT_TITLE_FORMAT = "%s %s";

    HurricanePositionGeoCalloutItemsAdapterImpl(List<GeoOverlayItem> items) {
        super(items);
    }

    private HurricanePositionGeoCalloutItemsAdapterImpl(Parcel source) {
        super(source);
    }



    public static final Parcelable.Creator<HurricanePositionGeoCalloutItemsAdapterImpl> CREATOR = new
            Parcelable.Creator<HurricanePositionGeoCalloutItemsAdapterImpl>() {
                public HurricanePositionGeoCalloutItemsAdapterImpl createFromParcel(Parcel source) {
                    return new HurricanePositionGeoCalloutItemsAdapterImpl(source);
                }

                public HurricanePositionGeoCalloutItemsAdapterImpl[] newArray(int size) {
                    return new HurricanePositionGeoCalloutItemsAdapterImpl[size];
                }
            };

    @Override
    public String getCalloutTitle(Resources res) {
        String title = null;
        HurricanePosition hurricanePosition = mItems.get(0).getGeoObject().asHurricanePosition();
        // A tropical depression's title is the type title alone, with no storm name.
        if (HurricanePosition.Type.TROPICAL_DEPRESSION == hurricanePosition.getType()) {
            title = res.getString(hurricanePosition.getType().titleResId);
        } else {
            title = String.format(HURRICANE_CALLOUT_TITLE_FORMAT,
                    res.getString(hurricanePosition.getType().titleResId), hurricanePosition.getHurricaName());
        }
        return title;
    }

    @Override
    public int getCalloutContentLayout() {
        return R.layout.geo_callout_hurricane_content_layout;
    }

    @Override
    public void initCalloutContent(View calloutContent) {
        HurricanePosition hurricanePosition = mItems.get(0).getGeoObject().asHurricanePosition();
        HurricanePosition.Type hurricanePositionType = hurricanePosition.getType();
        // The label text comes from the type's own legendLabelResId. For any other type, the label
        // keeps whatever text the content layout defines.
        if (HurricanePosition.Type.HURRICANE == hurricanePositionType
                || HurricanePosition.Type.CYCLONE == hurricanePositionType
                || HurricanePosition.Type.TYPHOON == hurricanePositionType) {
            TextView hurricaneLegendLabel = (TextView) calloutContent
                    .findViewById(R.id.geo_callout_legend_hurricane_legend_label);
            hurricaneLegendLabel.setText(hurricanePositionType.legendLabelResId);
        }
    }
}
