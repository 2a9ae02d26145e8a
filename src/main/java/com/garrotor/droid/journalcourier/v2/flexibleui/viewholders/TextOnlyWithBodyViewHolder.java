/*
 * Adds a plain-text body to the text-only cell. The parent binds the title, date, badge, size and
 * text-only CSS, and then the body text is set. Styling adds the body-only rule for the body view.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;

/**
 * ViewHolder to display news in text only with body layout in a flexible layout
 */

public class TextOnlyWithBodyViewHolder extends TextOnlyViewHolder {

    protected StaticTextView body;

    public TextOnlyWithBodyViewHolder(View itemView) {
        super(itemView);
        body = (StaticTextView) itemView.findViewById(R.id.body);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(ContentItem item, PatternViewsHandler.CellSpecs cellSpecs, boolean showNewsPubDate) {
        super.init(item, cellSpecs, showNewsPubDate);
        // The item must not be null. The body text is set after the parent's init has already run
        // the CSS step.
        body.setText(item.getPlainBody());
    }

    @Override
    protected void applyCss() {
        super.applyCss();
        handler.applyBodyOnly(viewTypeParent, body);
    }
}
