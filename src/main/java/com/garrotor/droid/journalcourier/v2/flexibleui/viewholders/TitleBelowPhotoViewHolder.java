/*
 * Binds a photo with the title and date below it. It leaves the cell's own size to the layout and
 * sizes only the image from cellSpecs. For gallery items it can hide the text entirely.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;

/**
 * A photo and a title and date below it
 */
public class TitleBelowPhotoViewHolder extends TitlePhotoBaseViewHolder {

    public TitleBelowPhotoViewHolder(final View v) {
        super(v);
    }

    /**
     * Left empty so the cell keeps its layout size instead of taking the cellSpecs size.
     */
    @Override
    protected void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        //no-op
    }

    /**
     * Hides the text after the base init, because the base may have just made the date visible.
     */
    public void init(final Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, final boolean showNewsPubDate, boolean isGallery) {

        super.init(itemIn, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);

        if (isGallery) {
            title.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        // Changes the image params in place without calling setLayoutParams.
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.width = cellSpecs.imageWidth;
        lp.height = cellSpecs.imageHeight;
    }
	
}
