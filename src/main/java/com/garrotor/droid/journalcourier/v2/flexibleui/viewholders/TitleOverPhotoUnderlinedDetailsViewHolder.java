/*
 * Builds on the title-over-photo cell by adding an author line and a divider line. The author line
 * shows the creator for articles and the caption for media, and it is always drawn underlined.
 * Styling of the author, the date and the divider is added on top of the base styling.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssView;

/**
 * Photo with title and date and line under the date
 */
public class TitleOverPhotoUnderlinedDetailsViewHolder extends TitleOverPhotoViewHolder {

    private CssView underlineLine;
    private CssTextView author;

	public TitleOverPhotoUnderlinedDetailsViewHolder(View v) {
		
		super(v);

        FrameLayout.LayoutParams lp;
        // Runs once at construction and pins the video overlay to the left. The cast requires the
        // stub's params to be FrameLayout.LayoutParams. Because the gravity is no longer
        // RIGHT|TOP, the base class's badge shift never applies to this overlay.
        if (videoOverlay != null) {
            lp = (FrameLayout.LayoutParams) videoOverlay.getLayoutParams();
            lp.gravity = Gravity.LEFT;
            videoOverlay.setLayoutParams(lp);
        }

        author = (CssTextView) v.findViewById(R.id.author);
        underlineLine = (CssView) v.findViewById(R.id.underineLine);
	}

    @Override
    public void init(final Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, final boolean showNewsPubDate) {

        // Base init binds the title, date and image and calls this class's applyCss, so the author
        // line is styled before its text is set.
        super.init(itemIn, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);

        // For objects that are neither articles nor media, the author line keeps its earlier text.
        if (itemIn instanceof ContentItem){
            ContentItem item = (ContentItem) itemIn;

            author.setText(item.getCreator());

        } else if (itemIn instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) itemIn;

            author.setText(mediaItem.getCaption());
        }

        // ORs the underline flag into the existing paint flags, so repeated binds leave the flags
        // unchanged after the first.
        int flags = author.getPaintFlags();
        author.setPaintFlags(flags | Paint.UNDERLINE_TEXT_FLAG);

        // When the layout has no image view, the parent gets an opaque white background (ARGB
        // 0xFFFFFFFF) in place of a photo.
        if (image == null) {
            viewTypeParent.setBackgroundColor(0xFFFFFFFF);
        }
    }

    @Override
    protected void applyCss() {
        super.applyCss();
        handler.applyTitleOverPhotoUnderlinedWithDetails(viewTypeParent, author, date, underlineLine);
    }

}
