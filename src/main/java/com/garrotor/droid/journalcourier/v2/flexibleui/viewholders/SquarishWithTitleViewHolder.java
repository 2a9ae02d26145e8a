/*
 * Extends the title-over-photo cell with an author, a header, a footer and save, unsave and share
 * actions. init sets the author, wires the actions through PatternViewHolderHelper, and hands the
 * rest of the binding to the parent. The two size overrides decide how the cell and its image are
 * sized. When the specs fix the cell height, the item view gets the cell size, and the image
 * shrinks if the header and footer leave too little room for it. Otherwise only the image gets the
 * specs' image size.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewHolderHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;

/**
 * ViewHolder to display news in squarish with title layout in a flexible layout
 */

public class SquarishWithTitleViewHolder extends TitleOverPhotoViewHolder {

    private View save;
    private View unSave;
    private View share;
    private CssTextView author;
    private View header;
    private View footer;
    private FrameLayout photoParent;

    public SquarishWithTitleViewHolder(View itemView) {
        super(itemView);
        save = itemView.findViewById(R.id.btn_save);
        unSave = itemView.findViewById(R.id.btn_unsave);
        share = itemView.findViewById(R.id.btn_share);
        author = (CssTextView) itemView.findViewById(R.id.author);
        header = itemView.findViewById(R.id.header);
        footer = itemView.findViewById(R.id.footer);
        photoParent = (FrameLayout) itemView.findViewById(R.id.photoParent);
    }

    /**
     * The item must not be null, since the author is read from it first.
     */
    public void init(ContentItem item, DisplayBlock displayBlock, PatternViewsHandler.CellSpecs cellSpecs,
                     boolean showGalleryOverlay, boolean showVideoOverlay, boolean showNewsPubDate,
                     VerveFragmentActivity activity) {
        author.setText(item.getCreator());
        header = itemView.findViewById(R.id.header);
        footer = itemView.findViewById(R.id.footer);
        PatternViewHolderHelper.initViewActions(item, displayBlock, save, unSave, share, activity);
        super.init(item, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);
    }

    @Override
    protected void applyCss() {
        handler.applySquarish(viewTypeParent, photoParent, title, date, author, image, videoOverlay, galleryOverlay);
    }

    @Override
    protected void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        // Without a fixed cell height, the item view keeps its current layout size.
        if(cellSpecs.isCellHeight) {
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = cellSpecs.width;
            params.height = cellSpecs.height;
            itemView.setLayoutParams(params);
        }
    }

    // With a fixed cell height the image is shrunk to fit the space left by header and footer
    @Override
    protected void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs) {
        if(cellSpecs.isCellHeight) {
            // The header and footer are measured at exactly the cell width with unbounded height
            // to find how tall they need to be. Their sum is the height the image cannot use.
            header.measure(View.MeasureSpec.makeMeasureSpec(cellSpecs.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int substractHeight = header.getMeasuredHeight();

            footer.measure(View.MeasureSpec.makeMeasureSpec(cellSpecs.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            substractHeight += footer.getMeasuredHeight();

            // Worked case: a cell height of 400 with a 60 header and a 40 footer leaves 300. An
            // image height of 320 is larger, so the new height is 300 minus
            // VerveUtils.pixFromDip(12, ...), which is 276 if that call returns 24. koef is then
            // 276 / imageWidth, so the width also comes out near 276 and the image is about
            // square, whatever its spec width.
            if(cellSpecs.imageHeight > (cellSpecs.height - substractHeight)) {
                ViewGroup.LayoutParams params = image.getLayoutParams();
                params.height = cellSpecs.height - substractHeight - VerveUtils.pixFromDip(12, header.getContext());
                // The float division keeps the ratio from truncating to zero. The cast back to int
                // can make the width one pixel smaller.
                float koef = (float)params.height / cellSpecs.imageWidth;
                params.width = (int)(cellSpecs.imageWidth * koef);
                image.setLayoutParams(params);
            }
            else {
                // When the image fits, it gets the spec size unchanged.
                ViewGroup.LayoutParams params = image.getLayoutParams();
                params.height = cellSpecs.imageHeight;
                params.width = cellSpecs.imageWidth;
                image.setLayoutParams(params);
            }
        }
        else {
            // resize image to the image size from the cell specs
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = cellSpecs.imageWidth;
            params.height = cellSpecs.imageHeight;
            image.setLayoutParams(params);
        }
    }

}
