/*
 * Shows a row with a loading message or a no-more-items message. init picks the string and then
 * styles the row. CSS rules are built for the section screen from the style sheet and the current
 * section attributes. The text turns white on a dark background and black on a light one.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.graphics.Color;
import android.view.View;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;

/**
 * ViewHolder to display "Loading items" and "No more items" info items in flexible layout mode.
 */

public class InfoItemViewHolder extends VerveViewHolder  {

    public static final String TAG = "InfoItem";

    private CssTextView infoText;

    public InfoItemViewHolder(View itemView) {
        super(itemView);
        // The public TAG set on the item view lets code that holds only the view identify it as an
        // info row.
        itemView.setTag(TAG);
        setIsRecyclable(false);
        infoText = (CssTextView) itemView.findViewById(R.id.infoText);
    }

    public void init(boolean noMoreItems) {
        infoText.setText(itemView.getContext().getString(noMoreItems ? R.string.info_view_no_more_items : R.string.info_view_loading));
        applyCss();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    protected void applyCss() {
        CSSRules.Builder cssBuilder = new CSSRules.Builder(handler.getStyleSheet(), handler.getCurrentPatternViewsHandler().getCurrentSectionCssAttrs())
                .addScreen("section");
        CSSRules cssRules = cssBuilder.build(infoText.getContext().getApplicationContext());
        Integer backgroundColor = cssRules.getBackgroundColor();
        // If the rules have no background color, the text color is left unchanged.
        if (backgroundColor != null) {
            if (VerveUtils.isColorDark(backgroundColor)) {
                infoText.setTextColor(Color.WHITE);
            } else {
                infoText.setTextColor(Color.BLACK);
            }
        }
    }
}
