/*
 * Binds a text-only cell. A ContentItem shows its title, publication date and news badge; a
 * MediaItem shows its caption and hides the date and badge. The whole item view is then sized from
 * the cell specs. The text-only CSS is applied to the parent, title and date, and the corner badge
 * is set. Subclasses reuse this binding and the title, date and parent fields.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.journalcourier.v2.fragments.NewsBadgeFactory;

/**
 * ViewHolder to display news in text only layout in a flexible layout
 */

public class TextOnlyViewHolder extends VerveViewHolder {

    protected StaticTextView title;
    protected CssTextView date;
    protected RelativeLayout badgePlaceholder;

    protected CssViewTypeRelativeLayout viewTypeParent;

    public TextOnlyViewHolder(View itemView) {
        super(itemView);

        title = (StaticTextView) itemView.findViewById(R.id.textNews);
        date = (CssTextView) itemView.findViewById(R.id.textNewsDate);
        badgePlaceholder = (RelativeLayout) itemView.findViewById(R.id.badgePlaceholder);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, boolean showNewsPubDate) {
        // Stays null unless the item is a ContentItem, and that null reaches the corner badge
        // call.
        ContentItem item = null;

        if (itemIn instanceof ContentItem) {
            item = (ContentItem) itemIn;
            title.setText(item.getTitle());
            date.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "");
            // The date view's visibility follows showNewsPubDate, and GONE means a hidden date
            // takes no space.
            date.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);
            date.setText(VerveUtils.formatNewsPubDate(item.getPubDate()));
            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);
        }
        else if (itemIn instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) itemIn;
            title.setText(mediaItem.getCaption());
            date.setText("");
            date.setVisibility(View.GONE);
            badgePlaceholder.setVisibility(View.GONE);
        }

        // resize the cell to the size from the cell specs
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.width = cellSpecs.width;
        layoutParams.height = cellSpecs.height;
        itemView.setLayoutParams(layoutParams);

        applyCss();
        // The corner badge step runs after the CSS and receives the item, which may be null.
        handler.applyCornerBadge(viewTypeParent, item);
    }

    @Override
    protected void applyCss() {
        handler.applyTextOnly(viewTypeParent, title, date);
    }
}
