package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssView;

/**
 * Photo with a title and date in transparent box over the image with a line under the date
 */
public class TitleOverPhotoViewUnderlinedHolder extends TitleOverPhotoViewHolder {

    /**
     * Looked up by the same id as the base class's titleAndDate, so both fields refer to one view.
     */
    private View titleAndDateParent;
    private CssView underineLine;

    public TitleOverPhotoViewUnderlinedHolder(final View v) {
        super(v);

        titleAndDateParent = v.findViewById(R.id.title_and_date);
        underineLine = (CssView) v.findViewById(R.id.underineLine);
    }

    @Override
    public void init(Object item, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, boolean showNewsPubDate) {

        // Semi-transparent black box behind the title and date
        titleAndDateParent.setBackgroundColor(0x99000000);
        // The color is set before super.init, whose applyCss styles this same view afterwards.
        super.init(item, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);
    }

    @Override
    protected void applyCss() {
        super.applyCss();
        // The underline is styled after the base title-over-photo CSS.
        VerveApplication.getInstance().getFlexibleUiHandler().applyUnderline(viewTypeParent, underineLine);
    }

}
