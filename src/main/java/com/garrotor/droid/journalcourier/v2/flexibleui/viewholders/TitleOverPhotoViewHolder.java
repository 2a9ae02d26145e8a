/*
 * Binds a photo with the title and date drawn over it. Both the whole cell and the image are sized
 * from cellSpecs.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;

/**
 * Photo with a title and date over the photo
 */
public class TitleOverPhotoViewHolder extends TitlePhotoBaseViewHolder {

    public TitleOverPhotoViewHolder(final View v) {
        super(v);
    }

    /**
     * The base class calls this only for ContentItem binds, so media cells keep whatever size they
     * already had.
     */
    @Override
    protected void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        lp.width = cellSpecs.width;
        lp.height = cellSpecs.height;
        itemView.setLayoutParams(lp);
    }

    /**
     * Calls setLayoutParams so the view is laid out again with the new image size.
     */
    @Override
    protected void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.width = cellSpecs.imageWidth;
        lp.height = cellSpecs.imageHeight;
        image.setLayoutParams(lp);
    }
}
