/*
 * Adds a plain-text body to the squarish title layout. init sets the body text from the item and
 * then runs the full squarish binding. Styling applies the parent's squarish rules and then the
 * body-only rule for the body view.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;

/**
 * ViewHolder to display news in squarish with title layout with body in a flexible layout
 */

public class TallWithBodyViewHolder extends SquarishWithTitleViewHolder {

    private StaticTextView body;

    public TallWithBodyViewHolder(View itemView) {
        super(itemView);
        body = (StaticTextView) itemView.findViewById(R.id.body);
    }

    @Override
    public void init(ContentItem item, DisplayBlock displayBlock, PatternViewsHandler.CellSpecs cellSpecs,
                     boolean showGalleryOverlay, boolean showVideoOverlay,
                     boolean showNewsPubDate, VerveFragmentActivity activity) {
        // The item must not be null. The body is filled first, then the parent binds the author,
        // actions, title and photo.
        body.setText(item.getPlainBody());
        super.init(item, displayBlock, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate, activity);
    }

    @Override
    protected void applyCss() {
        super.applyCss();
        handler.applyBodyOnly(viewTypeParent, body);
    }
}
