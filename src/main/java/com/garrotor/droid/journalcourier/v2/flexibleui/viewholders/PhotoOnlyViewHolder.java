/*
 * Binds an item into a photo-only cell. It sizes the image from the cell specs, shows or hides the
 * video and gallery overlay stubs, and sets a news badge for ContentItems. It then styles the cell
 * and its corner badge and loads the image. imgURL keeps the last requested URL, so a rebind with
 * the same URL skips the download while an image is still shown.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.journalcourier.v2.fragments.NewsBadgeFactory;

/**
 * ViewHolder to display photo with video or gallery icon, if necessary, in a flexible layout
 */

public class PhotoOnlyViewHolder extends VerveViewHolder {

    public CssImageView image;
    public ViewStub videoOverlay;
    public ViewStub galleryOverlay;
    public RelativeLayout badgePlaceholder;
    /**
     * Last image URL taken from the cell specs; each bind compares against it to skip a repeated
     * download.
     */
    public String imgURL;

    protected CssViewTypeRelativeLayout viewTypeParent;

    public PhotoOnlyViewHolder(View itemView) {
        super(itemView);
        image = (CssImageView) itemView.findViewById(R.id.imgIcon);
        videoOverlay = (ViewStub) itemView.findViewById(R.id.imgVideoOverlay);
        galleryOverlay = (ViewStub) itemView.findViewById(R.id.imgGalleryOverlay);
        badgePlaceholder = (RelativeLayout) itemView.findViewById(R.id.badgePlaceholder);
        viewTypeParent = (CssViewTypeRelativeLayout) itemView.findViewById(R.id.viewTypeParent);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay,
                     boolean showVideoOverlay) {
        // Starts from the full cell size; the image size from the specs replaces it a few lines
        // below.
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = cellSpecs.width;
        params.height = cellSpecs.height;
        image.setLayoutParams(params);

        videoOverlay.setVisibility(showVideoOverlay ? View.VISIBLE : View.GONE);
        galleryOverlay.setVisibility(showGalleryOverlay ? View.VISIBLE : View.GONE);
        // Stays null for a MediaItem or any other type, and that null is passed on to the corner
        // badge call and the image download.
        ContentItem item = null;
        if (itemIn instanceof ContentItem) {
            item = (ContentItem) itemIn;
            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);
        }

        // resize image to the image size from the cell specs
        ViewGroup.LayoutParams imageParams = image.getLayoutParams();
        params.width = cellSpecs.imageWidth;
        params.height = cellSpecs.imageHeight;
        image.setLayoutParams(imageParams);

        CssViewHelper.setImageDefaultScaleType(cellSpecs.isPortrait, image);
        applyCss();
        handler.applyCornerBadge(viewTypeParent, item);

        // Reloads when no drawable is shown, when no URL is stored yet or when the URL changed.
        // Rebinding with the same URL while a drawable is set keeps the image. A new URL first
        // clears the drawable so the old picture is not shown during the download. The null test
        // comes before equals so equals is never called on null.
        if (image.getDrawable() == null || imgURL == null || !imgURL.equals(cellSpecs.imageUrl) ) {
            image.setImageDrawable(null);
            imgURL = cellSpecs.imageUrl;
            // A null or empty URL leaves the image cleared and starts no download.
            if (!TextUtils.isEmpty(imgURL)) {
                VerveUtils.downloadListingImage(item, image, imgURL);
            }
        }
    }

    @Override
    protected void applyCss() {
        handler.applyOnlyPhoto(viewTypeParent, image, videoOverlay, galleryOverlay);
    }
}
