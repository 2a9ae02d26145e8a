/*
 * Binds a content or media item into a cell that has a photo, title and date from the parent
 * holder and a body text view below them. A ContentItem fills the body with its plain body text. A
 * MediaItem fills it with its caption and hides the title and date. Styling runs the parent's CSS
 * first and then the body-only rule for the body view.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;

public class BodyBelowPhotoViewHolder extends TitleBelowPhotoViewHolder {

    private StaticTextView body;

    public BodyBelowPhotoViewHolder(View itemView) {
        super(itemView);

        body = (StaticTextView) itemView.findViewById(R.id.body);
        viewTypeParent.setElement(CSSElement.createWithClassesToParse("view", "collection-cell body-below-photo light"));
    }

    @Override
    public void init(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay,
                     boolean showVideoOverlay, boolean showNewsPubDate, boolean isGallery) {
        // The isGallery flag is not passed to the parent; it only affects the body handling below.
        super.init(itemIn, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);

        if (itemIn instanceof ContentItem) {
            ContentItem item =  (ContentItem) itemIn;
            body.setText(item.getPlainBody());
            // Gallery cells keep only a body of at most two lines and hide the title and date.
            if (isGallery) {
                body.setMaxLines(2);
                title.setVisibility(View.GONE);
                date.setVisibility(View.GONE);
            }
        }
        else if (itemIn instanceof MediaItem) {
            title.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
            MediaItem item = (MediaItem) itemIn;
            body.setText(item.getCaption());
        }
    }

    @Override
    protected void applyCss() {
        super.applyCss();
        handler.applyBodyOnly(viewTypeParent, body);
    }
}
