/*
 * Binds a list cell that shows a thumbnail image next to a title, an optional publication date and
 * a badge. The constructor looks up the child views once and gives the image a default size. Each
 * call to init then does the following in order: it fills the text from a ContentItem or blanks it
 * for any other object, resets the overlays and the image, and styles the views through the shared
 * handler. After that it either starts the image download or hides the image box, and it finally
 * sizes the whole cell from cellSpecs.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssFrameLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.journalcourier.v2.fragments.NewsBadgeFactory;

/**
 * Thumbnail custom view
 */
public class ThumbnailViewHolder extends VerveViewHolder {

	protected StaticTextView title;
	protected CssTextView date;
	protected RelativeLayout badgePlaceholder;
	protected CssImageView image;
	protected CssFrameLayout imgBox;
	protected LinearLayout textBox;
	protected CssViewTypeRelativeLayout viewTypeParent;
	protected ViewStub videoOverlay;
    protected ViewStub galleryOverlay;

    public ThumbnailViewHolder(final View v){
        super(v);

        badgePlaceholder = (RelativeLayout) v.findViewById(R.id.badgePlaceholder);
        textBox = (LinearLayout) v.findViewById(R.id.textBox);

        title = (StaticTextView) v.findViewById(R.id.textNews);
        date = (CssTextView) v.findViewById(R.id.textNewsDate);

        imgBox = (CssFrameLayout) v.findViewById(R.id.imgBox);
        image = (CssImageView) v.findViewById(R.id.imgIcon);
        // Gives the image layout params from the start, because init later changes width and
        // height in place through getLayoutParams() without creating new params.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(VerveUtils.getThumbDefWidth(), VerveUtils.getThumbDefHeight());
        image.setLayoutParams(lp);

        videoOverlay = (ViewStub) v.findViewById(R.id.imgVideoOverlay);
        galleryOverlay = (ViewStub) v.findViewById(R.id.imgGalleryOverlay);

        viewTypeParent = (CssViewTypeRelativeLayout) v.findViewById(R.id.viewTypeParent);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(final Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, final boolean showNewsPubDate) {

		// Stays null for anything that is not a ContentItem, and that null is then passed to
		// applyCornerBadge and, when a URL is present, to downloadListingImage.
		ContentItem item = null;
		if (itemIn instanceof ContentItem){
			item = (ContentItem) itemIn;

			title.setText(item.getTitle());
			date.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(item.getPubDate()): "");
            date.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);

            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);
		} else {
			title.setText("");
			date.setText("");
			date.setVisibility(View.GONE);
			badgePlaceholder.removeAllViews();
		}

        // An earlier bind with no image URL may have hidden the box, so it is shown again before
        // each bind decides again.
        if (imgBox.getVisibility() != View.VISIBLE) {
            imgBox.setVisibility(View.VISIBLE);
        }

        videoOverlay.setVisibility(showVideoOverlay ? View.VISIBLE : View.GONE);
        galleryOverlay.setVisibility(showGalleryOverlay ? View.VISIBLE : View.GONE);

        String imageURL = cellSpecs.imageUrl;
        // Clears the previous drawable so a reused cell does not show the old picture while the
        // new one loads or when there is no URL.
        image.setImageDrawable(null);

        CssViewHelper.setImageDefaultScaleType(cellSpecs.isPortrait, image);

        // Runs after the scale type is chosen and before the per-bind image size is set;
        // subclasses add their own styling by overriding applyCss.
        applyCss();
        handler.applyCornerBadge(viewTypeParent, item);
        // TextUtils.isEmpty is true for both null and "", and in either case the image box is
        // hidden instead of downloading.
        if (!TextUtils.isEmpty(imageURL)) {
            image.getLayoutParams().width = cellSpecs.imageWidth;
            image.getLayoutParams().height = cellSpecs.imageHeight;
            VerveUtils.downloadListingImage(item, image, imageURL);
        } else {
            imgBox.setVisibility(View.GONE);
        }

		// Sizes the whole cell; for example, cellSpecs 600 by 200 makes the cell 600 by 200
		// pixels.
		ViewGroup.LayoutParams lp = itemView.getLayoutParams();
		lp.width = cellSpecs.width;
		lp.height = cellSpecs.height;
		itemView.setLayoutParams(lp);
		
		// On tablets this overrides the width set earlier: for a cell 600 wide the image becomes
		// 300 wide, while its height stays as set before. This also happens when the image box is
		// hidden.
		if (VerveUtils.isTablet()) {
			lp = image.getLayoutParams();
			lp.width = cellSpecs.width / 2;
			image.setLayoutParams(lp);
		}
	}

    @Override
    protected void applyCss() {
        // Passes every thumbnail view, the overlay stubs included, to the handler, which styles
        // them against the parent element's CSS classes.
        handler.applyThumbnailBase(viewTypeParent, title, date, image, videoOverlay, galleryOverlay, imgBox);
    }
	
}
