/*
 * Extends the thumbnail cell with a body text line. The constructor inflates the body from a stub.
 * It also swaps the parent's CSS element to a with-body variant, so the shared handler styles the
 * cell differently. initWithBody runs the base binding first and then fills the body from the
 * extra field or from a media caption.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;
import android.view.ViewStub;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;

import java.util.Set;

/**
 * A variation of the thumbnail view that adds a "body" StaticTextView
 */
public class ThumbnailWithBodyViewHolder extends ThumbnailViewHolder {

	public StaticTextView body;
	
	public ThumbnailWithBodyViewHolder(View v) {
		super(v);

		ViewStub bodyStub = (ViewStub) v.findViewById(R.id.bodyStub);
		// Inflating replaces the stub in the hierarchy, so this can only happen once, and the
		// constructor is the only place that does it.
		body = (StaticTextView) bodyStub.inflate().findViewById(R.id.body);

		if (IS_TABLET)
			body.setMaxLines(4);

        // Only the thumbnail-on-left and thumbnail-on-right classes trigger a swap, and left is
        // checked first. The new element has only the listed classes, so any other classes the old
        // element had are dropped.
        Set<String> classes = this.viewTypeParent.getElement().getClasses();
        if (classes.contains("thumbnail-on-left")) {
            this.viewTypeParent.setElement(CSSElement.createWithClassesToParse("view", "collection-cell thumbnail-on-left-with-body light"));
        } else if (classes.contains("thumbnail-on-right")) {
            this.viewTypeParent.setElement(CSSElement.createWithClassesToParse("view", "collection-cell thumbnail-on-right-with-body light"));
        }

	}

	public void initWithBody(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, String extraField, boolean showGalleryOverlay, boolean showVideoOverlay, final boolean showNewsPubDate) {
		// Base init already calls this class's applyCss, so the body is styled before its text is
		// set below.
		super.init(itemIn, cellSpecs, showGalleryOverlay, showVideoOverlay, showNewsPubDate);

        // A MediaItem gets a blank title from the base init but its caption in the body. For any
        // other object the body keeps the text it already had.
        if (itemIn instanceof ContentItem) {
            body.setText(extraField);
        } else if (itemIn instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) itemIn;
            body.setText(mediaItem.getCaption());
        }
	}

    @Override
    protected void applyCss() {
        // Base thumbnail styling runs first, and then the body is styled against the same parent
        // element.
        super.applyCss();
        handler.applyBodyOnly(viewTypeParent, body);
    }
}
