/*
 * Holds the shared binding for photo-with-title cells. init fills the title, date and badge, runs
 * the subclass's cell-sizing hook, applies styles, sets up the overlays, and reloads the image
 * only when needed. It then sets the corner badge. Subclasses decide sizing through the two
 * abstract hooks. imgURL survives rebinds, so a reused holder can skip downloading the same URL
 * again. When overlays appear together with a sponsored or premium badge, a one-shot pre-draw
 * listener moves the overlay below the badge after layout.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssImageView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewTypeRelativeLayout;
import com.garrotor.droid.journalcourier.v2.fragments.NewsBadgeFactory;

public abstract class TitlePhotoBaseViewHolder<T> extends VerveViewHolder {

	protected StaticTextView title;
	protected CssTextView date;
	protected CssImageView image;
	protected ViewStub videoOverlay;
    protected ViewStub galleryOverlay;
	protected RelativeLayout badgePlaceholder;

    /**
     * Holds the URL of the last image requested for this holder and is compared with the next
     * bind's URL.
     */
    protected String imgURL;
    protected CssLinearLayout titleAndDate;

    protected CssViewTypeRelativeLayout viewTypeParent;

    public TitlePhotoBaseViewHolder(final View v){
        super(v);

        title = (StaticTextView) v.findViewById(R.id.textNews);
        date = (CssTextView) v.findViewById(R.id.textNewsDate);
        image = (CssImageView) v.findViewById(R.id.imgIcon);
        videoOverlay = (ViewStub) v.findViewById(R.id.imgVideoOverlay);
        galleryOverlay = (ViewStub) v.findViewById(R.id.imgGalleryOverlay);
        badgePlaceholder = (RelativeLayout) v.findViewById(R.id.badgePlaceholder);
        titleAndDate = (CssLinearLayout) v.findViewById(R.id.title_and_date);

        viewTypeParent = (CssViewTypeRelativeLayout) v.findViewById(R.id.viewTypeParent);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    public void init(final Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, boolean showGalleryOverlay, boolean showVideoOverlay, final boolean showNewsPubDate) {
		
		// Stays null for MediaItem and other objects, so the overlay repositioning is skipped and
		// the download and the corner badge receive null.
		ContentItem item = null;
		if (itemIn instanceof ContentItem){
			item = (ContentItem) itemIn;

			title.setText(item.getTitle());
			date.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "");
            date.setVisibility(showNewsPubDate ? View.VISIBLE: View.GONE);

            // The cell-sizing hook runs only for articles.
            initWidthAndHeight(cellSpecs);
            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);

        } else if (itemIn instanceof MediaItem) {
			MediaItem mediaItem = (MediaItem) itemIn;

			// Media items show their caption as the title, while the date and badge views keep
			// their earlier state.
			title.setText(mediaItem.getCaption());
		}
		
		// The image view can be absent from a layout. In that case the overlays, the image sizing
		// and the download are all skipped.
		if (image != null){
            CssViewHelper.setImageDefaultScaleType(cellSpecs.isPortrait, image);
        }

        applyCss();

        if (image != null) {

            // The overlay stubs are assumed to exist whenever the image view exists.
            videoOverlay.setVisibility(showVideoOverlay ? View.VISIBLE : View.GONE);
            galleryOverlay.setVisibility(showGalleryOverlay ? View.VISIBLE : View.GONE);

            if (item != null) {
                handleOverlayPosition(item, videoOverlay, showVideoOverlay);
                handleOverlayPosition(item, galleryOverlay, showGalleryOverlay);
            }

            initImageWidthAndHeight(cellSpecs);
            // The image reloads when there is no drawable, no previous URL, or a different URL.
            // For example, with imgURL "a" and a new null URL, the equals check fails, so the
            // image is cleared and imgURL becomes null, and no download starts because the URL is
            // empty.
            if (image.getDrawable() == null || imgURL == null || !imgURL.equals(cellSpecs.imageUrl)) {
                image.setImageDrawable(null);
                imgURL = cellSpecs.imageUrl;
                if (!TextUtils.isEmpty(imgURL)) {
                    VerveUtils.downloadListingImage(item, image, imgURL);
                }
            }
        }

        // Runs for every bind, including those where item is null.
        handler.applyCornerBadge(viewTypeParent, item);
    }

    /**
     * Acts only when the overlay is shown and the item is sponsored or premium. The badge height
     * is only known after layout, which is why the work waits for the pre-draw callback. Inside
     * it, a RIGHT|TOP overlay whose top margin is smaller than the badge height is pushed down by
     * that height; for example, a margin of 8 with a badge 40 high becomes 48. On a later bind the
     * margin 48 is no longer below 40, so the overlay is not shifted twice.
     */
    private void handleOverlayPosition(ContentItem item, final View overlay, boolean showOverlay) {
        if ((showOverlay) && (item.isSponsored() || item.isPremium())) {
            if (badgePlaceholder != null && viewTypeParent != null) {
                viewTypeParent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Move the overlay icon down if the badge overlaps it
                        viewTypeParent.getViewTreeObserver().removeOnPreDrawListener(this);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                        int badgeHeight = badgePlaceholder.getHeight();
                        if (lp.gravity == (Gravity.RIGHT | Gravity.TOP) && lp.topMargin < badgeHeight) {
                            lp.topMargin = lp.topMargin + badgeHeight;
                            overlay.setLayoutParams(lp);
                            viewTypeParent.requestLayout();
                        }
                        // Returning false cancels the current draw so the next pass uses the new
                        // margin, and the listener has already removed itself, so it fires only
                        // once.
                        return false;
                    }
                });
            }
        }
    }

	/**
	 * Called only when binding a ContentItem.
	 */
	protected abstract void initWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs);

    /**
     * Called on every bind that has an image view, before the reload check.
     */
    protected abstract void initImageWidthAndHeight(PatternViewsHandler.CellSpecs cellSpecs);

    @Override
    protected void applyCss() {

        // Styles the shared views against the parent element; subclasses call this first and then
        // add their own views.
        handler.applyTitlePhotoBase(viewTypeParent, title, date, image, videoOverlay, galleryOverlay, titleAndDate);
    }
}
