/*
 * Shows a search-online cell. For a ContentItem it puts a fixed search title and a
 * continue-searching line into the title and date views. It then sizes the whole cell from the
 * cell specs and styles it. Styling builds CSS rules for the section screen, the collection-cell
 * view and the parent's element, applies them to the parent layout, and picks white or black text
 * by how dark the background is.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSStyleSheet;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;

/**
 * ViewHolder to display and style search online item in flexible layout
 */

public class SearchOnlineViewHolder extends VerveViewHolder {

    protected StaticTextView title;
    protected CssTextView date;
    protected RelativeLayout badgePlaceholder;

    protected CssViewTypeRelativeLayout viewTypeParent;

    public SearchOnlineViewHolder(View itemView) {
        super(itemView);

        title = (StaticTextView) itemView.findViewById(R.id.textNews);
        date = (CssTextView) itemView.findViewById(R.id.textNewsDate);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs) {

        // Any other item type leaves the texts as they were, but the cell is still resized and
        // styled.
        if (itemIn instanceof ContentItem) {
            title.setText(title.getContext().getString(R.string.search));
            date.setText(R.string.continue_searching_online_);
            date.setVisibility(View.VISIBLE);
        }

        // Here the size goes on the whole item view, not on an inner image.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.width = cellSpecs.width;
        layoutParams.height = cellSpecs.height;
        itemView.setLayoutParams(layoutParams);

        applyCss();
    }

    @Override
    protected void applyCss() {
        CSSStyleSheet stylesheet = handler.getStyleSheet();
        // Without a style sheet nothing is styled, and the text colors stay as they were.
        if (stylesheet != null) {
            CSSRules.Builder cssBuilder = new CSSRules.Builder(stylesheet, handler.getCurrentPatternViewsHandler().getCurrentSectionCssAttrs());
            cssBuilder.addScreen("section").addView("collection-cell").addElement(viewTypeParent.getElement());
            CSSRules cssRules = cssBuilder.build(title.getContext().getApplicationContext());

            viewTypeParent.applyCSSRules(cssRules);

            Integer backgroundColor = cssRules.getBackgroundColor();
            // If the rules have no background color, both text colors are left unchanged. A dark
            // color gives white text; a light one gives black.
            if (backgroundColor != null) {
                if (VerveUtils.isColorDark(backgroundColor)) {
                    title.setTextColor(Color.WHITE);
                    date.setTextColor(Color.WHITE);
                } else {
                    title.setTextColor(Color.BLACK);
                    date.setTextColor(Color.BLACK);
                }
            }
        }
    }
}
