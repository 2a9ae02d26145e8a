/*
 * Maps configured layout names to view-type ids, Android layout resources and view holders for a
 * pattern-based list, and fills in per-cell details: thumbnail URL, shortened body text and the
 * save, unsave and share controls. A layout name becomes an int through ViewType.viewType.
 * getViewHolder then takes that int and has getView inflate a view for it. getView either uses a
 * fixed layout or turns the int back into a name with ViewType.getString and resolves it to a
 * resource with getLayout. The holder class wrapping the view is chosen by the same int. Every
 * member is static and no state is kept between calls.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.ShareManager;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.BodyBelowPhotoViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.InfoItemViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.PhotoOnlyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.SearchOnlineViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.SquarishWithTitleViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TallWithBodyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyTallWithBodyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyWithBodyUnderlinedViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyWithBodyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ThumbnailViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ThumbnailWithBodyViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleBelowPhotoViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleOverPhotoUnderlinedDetailsViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleOverPhotoViewHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TitleOverPhotoViewUnderlinedHolder;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.VerveViewHolder;

/**
 * All members are static, so callers use the class name directly and no instance holds state.
 */
public class PatternViewHolderHelper {

    /**
     * Return the correct thumb URL for the input image size.
     *
     * @param itemIn  the content item or media item for which to fetch the thumb URL.
     * @param thumbnailWidth  the image width.
     * @param thumbnailHeight the image height.
     * @param isPortrait if is Portrait.
     * @return           the thumb URL.
     */
    public static String getCellImageURL(Object itemIn, int thumbnailWidth, int thumbnailHeight, boolean[] isPortrait) {
        // Stays null when the item is null, is neither a ContentItem nor a MediaItem, or yields no
        // media item; callers must handle a null URL.
        String url = null;
        MediaItem mediaItem = null;
        if (itemIn != null) {
            // A ContentItem is not an image itself, so VerveUtils picks the media item whose thumb
            // URL is used; a MediaItem is used as given.
            if (itemIn instanceof ContentItem) {
                mediaItem = VerveUtils.getMediaItemWithThumbUrl((ContentItem) itemIn);
            } else if (itemIn instanceof MediaItem) {
                mediaItem = (MediaItem) itemIn;
            }

            if (mediaItem != null) {
                // Only a strictly taller image counts as portrait; a square image such as 400x400
                // takes the else branch.
                if (mediaItem.getHeight() > mediaItem.getWidth()) {
                    // isPortrait is an out-parameter of at least one element, and it is only ever
                    // set to true here. Its value therefore stays whatever the caller set before
                    // the call unless the image is portrait.
                    isPortrait[0] = true;
                    // Portrait images pass 0 as the width and false as the last flag, so only the
                    // cell height is given for them.
                    url = VerveUtils.getThumbUrl(mediaItem, 0, thumbnailHeight, false);
                } else {
                    // Landscape and square images pass both cell dimensions with the flag set to
                    // true.
                    url = VerveUtils.getThumbUrl(mediaItem, thumbnailWidth, thumbnailHeight, true);
                }
            }
        }
        return url;
    }

    /**
     * Takes the plain body of a ContentItem or the caption of a MediaItem, then cuts it to a
     * character budget that depends on whether the cell shows an image. Any other item type leaves
     * the text empty, so an empty string is returned.
     */
    public static String getBodyText(Object itemIn, PatternViewsHandler.CellSpecs cellSpecs, int plainBodyMaxChars) {
        String itemText = "";
        if (itemIn instanceof ContentItem) {
            itemText = ((ContentItem) itemIn).getPlainBody();
        } else if (itemIn instanceof MediaItem) {
            itemText = ((MediaItem) itemIn).getCaption();
        }

        String viewText;
        // Cells with an image get a shorter body, scaled by how much of the cell the image takes
        if (!cellSpecs.hasImage) {
            // Math.min keeps the end index within the text. For example, a 40-character text with
            // a budget of 150 is returned whole, while a 500-character text is cut to its first
            // 150 characters.
            viewText = itemText.substring(0, Math.min(plainBodyMaxChars, itemText.length()));
        } else {
	        // The cast truncates the ratio of cell width to image width. A 250-wide cell with a
	        // 100-wide image gives 2.5, which becomes 2, so a budget of 150 allows 75 characters;
	        // a 300-wide cell gives 3 and allows 50.
	        int gridBodyChars = (int) ((double) cellSpecs.width / cellSpecs.imageWidth);
	        viewText = itemText.substring(0, Math.min(plainBodyMaxChars / gridBodyChars, itemText.length()));
        }
        return viewText;
    }

    /**
     * Turns a hyphenated layout name into an Android resource name, which cannot contain hyphens.
     * For example, "title-over-photo" becomes "title_over_photo". A null or empty input is
     * returned unchanged.
     */
    private static String getLayoutName(String cssLayoutString) {
        if (!TextUtils.isEmpty(cssLayoutString)) {
            cssLayoutString = cssLayoutString.replace("-", "_");
        }
        return cssLayoutString;
    }

    /**
     * Resolves a hyphenated layout name to the id of the layout resource with the underscored name
     * in this app's package.
     */
    public static int getLayout(Context context, String cssLayoutString) {
        String layoutName = getLayoutName(cssLayoutString);
        int layoutId = -1;
        try {
            // Resources.getIdentifier returns 0, not -1, when no such layout exists, so callers
            // may get either 0 or -1 for an unsupported name.
            layoutId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the method still returns -1 in this
            // case.
            VerveApplication.getInstance().getEventLogger().logErrorContent("PatternViewHolderHelper-getLayout", "Configured css Layout is not supported: " + e.getMessage());
        }
        return layoutId;
    }

    /**
     * Inflates without attaching to the parent (the false argument), because the list attaches the
     * view itself later.
     */
    private static View getView(ViewGroup parent, int viewType) {
        View view;
        Context context = parent.getContext();
        // Search, load-more and no-more-items rows have fixed layouts and are checked first.
        // getString has no entry for the load-more and no-more-items ids, and gives the text-only
        // name for the search id.
        if (viewType == ViewType.SEARCH_ONLINE_VIEW){
             view = LayoutInflater.from(context).inflate(R.layout.search_online_item, parent, false);
        }
        else if (viewType == ViewType.NO_MORE_ITEMS_INFO_VIEW || viewType == ViewType.LOAD_MORE_VIEW){
            view = LayoutInflater.from(context).inflate(R.layout.pattern_info_view, parent, false);
        }
        else {
            // getString returns null for any id it does not know, such as the -1 that viewType
            // gives for an unrecognised name. Such ids fall back to the text-only layout.
            String layoutString = ViewType.getString(viewType);
            view = LayoutInflater.from(context).inflate(getLayout(context, layoutString != null ? layoutString : ViewType.DEF_TEXT_ONLY), parent, false);
        }
        return view;
    }

    /**
     * Builds the holder for one list row. The view is inflated first by getView, then wrapped in
     * the holder class chosen by the same view type.
     */
    public static VerveViewHolder getViewHolder(ViewGroup parent, int viewType) {
        VerveViewHolder holder;
        View view = getView(parent, viewType);
        switch (viewType) {
            case ViewType.TITLE_OVER_PHOTO:
                holder = new TitleOverPhotoViewHolder(view);
                break;
            case ViewType.TITLE_BELOW_PHOTO:
                holder = new TitleBelowPhotoViewHolder(view);
                break;
            case ViewType.THUMBNAIL_ON_RIGHT:
            // Layouts that differ only in placement, such as left and right thumbnails, share one
            // holder class. The mirrored layout comes from the inflated view, not the holder.
            case ViewType.THUMBNAIL_ON_LEFT:
                holder = new ThumbnailViewHolder(view);
                break;
            case ViewType.THUMBNAIL_ON_RIGHT_WITH_BODY:
            case ViewType.THUMBNAIL_ON_LEFT_WITH_BODY:
                holder = new ThumbnailWithBodyViewHolder(view);
                break;
            case ViewType.PHOTO_ONLY:
                holder = new PhotoOnlyViewHolder(view);
                break;
            case ViewType.TEXT_ONLY:
                holder = new TextOnlyViewHolder(view);
                break;
            case ViewType.TEXT_ONLY_WITH_BODY:
                holder = new TextOnlyWithBodyViewHolder(view);
                break;
            case ViewType.TEXT_ONLY_TALL_WITH_BODY:
                holder = new TextOnlyTallWithBodyViewHolder(view);
                break;
            case ViewType.TEXT_ONLY_UNDERLINED_WITH_DETAILS:
            // The text-only underlined-with-details type uses the same holder as the
            // title-over-photo underlined-with-details type.
            case ViewType.TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS:
                holder = new TitleOverPhotoUnderlinedDetailsViewHolder(view);
                break;
            case ViewType.TALL_WITH_BODY:
                holder = new TallWithBodyViewHolder(view);
                break;
            case ViewType.TITLE_OVER_PHOTO_UNDERLINED:
                holder = new TitleOverPhotoViewUnderlinedHolder(view);
                break;
            case ViewType.SQUARISH_WITH_TITLE_ABOVE:
            case ViewType.SQUARISH_WITH_TITLE_BELOW:
                holder = new SquarishWithTitleViewHolder(view);
                break;
            case ViewType.BODY_BELOW_PHOTO:
                holder = new BodyBelowPhotoViewHolder(view);
                break;
            case ViewType.NO_MORE_ITEMS_INFO_VIEW:
            case ViewType.LOAD_MORE_VIEW:
                holder = new InfoItemViewHolder(view);
                break;
            case ViewType.SEARCH_ONLINE_VIEW:
                holder = new SearchOnlineViewHolder(view);
                break;
            case ViewType.TEXT_ONLY_WITH_BODY_UNDERLINED:
                holder = new TextOnlyWithBodyUnderlinedViewHolder(view);
                break;
            // Unknown types are logged as a warning. The view from getView is then replaced by a
            // freshly inflated text-only layout so it matches the TextOnlyViewHolder created here.
            default:
                Logger.logWarning("invalid View holder type, defaulting to text only");
                view = LayoutInflater.from(parent.getContext()).inflate(getLayout(parent.getContext(), ViewType.DEF_TEXT_ONLY), parent, false);
                holder = new TextOnlyViewHolder(view);
                break;
        }
        return holder;
    }

    private static void initCornerBadge(VerveViewHolder holder) {
    }

    /**
     * Binds the save, unsave and share controls of one cell to a content item. Only one of save
     * and unsave is visible at a time, chosen from the item's current saved state when the cell is
     * bound.
     */
    public static void initViewActions(final ContentItem item, final DisplayBlock displayBlock, final View save,
                                       final View unSave, View share, final VerveFragmentActivity activity) {
        // The visible control is set here only once, when the cell is bound. The click handlers
        // receive both views so they can act on them after the item's state changes.
        if (item.isSaved()) {
            unSave.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
        } else {
            unSave.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
        }
        // The listeners capture the item, display block and views passed to this call. Calling
        // this again for a reused view replaces them with the new item's listeners.
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DetailsActivity.onSaveItemClicked(item, displayBlock, save, unSave);
            }
        });
        unSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DetailsActivity.onRemoveItemClicked(item, displayBlock, save, unSave);
            }

        });

        // The share control is shown only when DetailsActivity allows sharing for this item.
        // Sharing goes through ShareManager, using the activity's support fragment manager.
        if (DetailsActivity.isShareActionVisible(item)) {

            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ShareManager.getInstance().share(activity.getSupportFragmentManager(), displayBlock, item);
                }
            });

        } else {
            share.setVisibility(View.GONE);
            // The listener is cleared along with hiding the control, so a view bound again after
            // showing a shareable item does not keep that earlier item's share listener.
            share.setOnClickListener(null);
        }
    }

    /**
     * Links configured layout names to the int view types used to choose layouts and holder
     * classes. viewType converts a name to an int and getString converts an int back to a name.
     */
    public static class ViewType {

        /**
         * These strings must match the configured layout names exactly, because viewType compares
         * them with equals. Once hyphens become underscores, each must also name an existing
         * layout resource for getLayout to find it.
         */
        public static final String DEF_TITLE_OVER_PHOTO = "title-over-photo";
        public static final String DEF_TITLE_BELOW_PHOTO = "title-below-photo";
        public static final String DEF_THUMBNAIL_ON_RIGHT = "thumbnail-on-right";
        public static final String DEF_THUMBNAIL_ON_RIGHT_WITH_BODY = "thumbnail-on-right-with-body";
        public static final String DEF_THUMBNAIL_ON_LEFT = "thumbnail-on-left";
        public static final String DEF_THUMBNAIL_ON_LEFT_WITH_BODY = "thumbnail-on-left-with-body";
        public static final String DEF_PHOTO_ONLY = "photo-only";
        public static final String DEF_TEXT_ONLY = "text-only";
        public static final String DEF_TEXT_ONLY_WITH_BODY = "text-only-with-body";
        public static final String DEF_TEXT_ONLY_WITH_BODY_UNDERLINED = "text-only-with-body-underlined";
        public static final String DEF_TEXT_ONLY_TALL_WITH_BODY = "text-only-tall-with-body";
        public static final String DEF_TEXT_ONLY_UNDERLINED_WITH_DETAILS = "text-only-underlined-with-details";
        public static final String DEF_TALL_WITH_BODY = "tall-with-body";
        public static final String DEF_TITLE_OVER_PHOTO_UNDERLINED = "title-over-photo-underlined";
        public static final String DEF_TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS = "title-over-photo-underlined-with-details";
        public static final String DEF_SQUARISH_WITH_TITLE_ABOVE = "squarish-with-title-above";
        public static final String DEF_SQUARISH_WITH_TITLE_BELOW = "squarish-with-title-below";
        public static final String DEF_BODY_BELOW_PHOTO = "body-below-photo";

        /**
         * Ids 0 to 16 and 20 are content layouts that have a name string. They must stay distinct
         * because both switch statements branch on them.
         */
        public static final int TITLE_OVER_PHOTO = 0;
        public static final int TITLE_BELOW_PHOTO = 1;
        public static final int THUMBNAIL_ON_RIGHT = 2;
        public static final int THUMBNAIL_ON_RIGHT_WITH_BODY = 3;
        public static final int THUMBNAIL_ON_LEFT = 4;
        public static final int THUMBNAIL_ON_LEFT_WITH_BODY = 5;
        public static final int PHOTO_ONLY = 6;
        public static final int TEXT_ONLY = 7;
        public static final int TEXT_ONLY_WITH_BODY = 8;
        public static final int TEXT_ONLY_TALL_WITH_BODY = 9;
        public static final int TEXT_ONLY_UNDERLINED_WITH_DETAILS = 10;
        public static final int TALL_WITH_BODY = 11;
        public static final int TITLE_OVER_PHOTO_UNDERLINED = 12;
        public static final int TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS = 13;
        public static final int SQUARISH_WITH_TITLE_ABOVE = 14;
        public static final int SQUARISH_WITH_TITLE_BELOW = 15;
        public static final int BODY_BELOW_PHOTO = 16;

        /**
         * These ids are rows with no configured layout name. viewType never returns 17, 18 or 19,
         * and getView inflates fixed layouts for them.
         */
        public static final int LOAD_MORE_VIEW = 17;
        public static final int NO_MORE_ITEMS_INFO_VIEW = 18;
        public static final int SEARCH_ONLINE_VIEW = 19;
        public static final int TEXT_ONLY_WITH_BODY_UNDERLINED = 20;

        /**
         * Calling equals on the constant keeps a null argument from throwing; null simply matches
         * nothing and falls through to -1.
         */
        public static int viewType(String cssLayoutString) {
            if (DEF_TITLE_OVER_PHOTO.equals(cssLayoutString)) {
                return ViewType.TITLE_OVER_PHOTO;
            } else if (DEF_TITLE_BELOW_PHOTO.equals(cssLayoutString)) {
                return ViewType.TITLE_BELOW_PHOTO;
            } else if (DEF_THUMBNAIL_ON_RIGHT.equals(cssLayoutString)) {
                return ViewType.THUMBNAIL_ON_RIGHT;
            } else if (DEF_THUMBNAIL_ON_RIGHT_WITH_BODY.equals(cssLayoutString)) {
                return ViewType.THUMBNAIL_ON_RIGHT_WITH_BODY;
            } else if (DEF_THUMBNAIL_ON_LEFT.equals(cssLayoutString)) {
                return ViewType.THUMBNAIL_ON_LEFT;
            } else if (DEF_THUMBNAIL_ON_LEFT_WITH_BODY.equals(cssLayoutString)) {
                return ViewType.THUMBNAIL_ON_LEFT_WITH_BODY;
            } else if (DEF_PHOTO_ONLY.equals(cssLayoutString)) {
                return ViewType.PHOTO_ONLY;
            } else if (DEF_TEXT_ONLY.equals(cssLayoutString)) {
                return ViewType.TEXT_ONLY;
            } else if (DEF_TEXT_ONLY_WITH_BODY.equals(cssLayoutString)) {
                return ViewType.TEXT_ONLY_WITH_BODY;
            } else if (DEF_TEXT_ONLY_TALL_WITH_BODY.equals(cssLayoutString)) {
                return ViewType.TEXT_ONLY_TALL_WITH_BODY;
            } else if (DEF_TEXT_ONLY_UNDERLINED_WITH_DETAILS.equals(cssLayoutString)) {
                return ViewType.TEXT_ONLY_UNDERLINED_WITH_DETAILS;
            } else if (DEF_TALL_WITH_BODY.equals(cssLayoutString)) {
                return ViewType.TALL_WITH_BODY;
            } else if (DEF_TITLE_OVER_PHOTO_UNDERLINED.equals(cssLayoutString)) {
                return ViewType.TITLE_OVER_PHOTO_UNDERLINED;
            } else if (DEF_TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS.equals(cssLayoutString)) {
                return ViewType.TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS;
            } else if (DEF_SQUARISH_WITH_TITLE_ABOVE.equals(cssLayoutString)) {
                return ViewType.SQUARISH_WITH_TITLE_ABOVE;
            } else if (DEF_SQUARISH_WITH_TITLE_BELOW.equals(cssLayoutString)) {
                return ViewType.SQUARISH_WITH_TITLE_BELOW;
            } else if (DEF_BODY_BELOW_PHOTO.equals(cssLayoutString)) {
                return ViewType.BODY_BELOW_PHOTO;
            } else if (DEF_TEXT_ONLY_WITH_BODY_UNDERLINED.equals(cssLayoutString)) {
                return ViewType.TEXT_ONLY_WITH_BODY_UNDERLINED;
            }
            // -1 marks an unrecognised name; getView and getViewHolder then fall back to the
            // text-only layout and holder.
            return -1;
        }

        /**
         * Gives the layout name used to inflate a view type. Returns null for any id it does not
         * handle, and getView then falls back to the text-only layout.
         */
        public static String getString(int viewType) {
            String toString;
            switch (viewType) {
                case TITLE_OVER_PHOTO:
                    toString = DEF_TITLE_OVER_PHOTO;
                    break;
                case TITLE_BELOW_PHOTO:
                    toString = DEF_TITLE_BELOW_PHOTO;
                    break;
                case THUMBNAIL_ON_RIGHT:
                    toString = DEF_THUMBNAIL_ON_RIGHT;
                    break;
                case THUMBNAIL_ON_RIGHT_WITH_BODY:
                    toString = DEF_THUMBNAIL_ON_RIGHT;
                    break;
                case THUMBNAIL_ON_LEFT:
                    toString = DEF_THUMBNAIL_ON_LEFT;
                    break;
                case THUMBNAIL_ON_LEFT_WITH_BODY:
                    toString = DEF_THUMBNAIL_ON_LEFT;
                    break;
                case PHOTO_ONLY:
                    toString = DEF_PHOTO_ONLY;
                    break;
                case TEXT_ONLY:
                    toString = DEF_TEXT_ONLY;
                    break;
                case TEXT_ONLY_WITH_BODY:
                    toString = DEF_TEXT_ONLY_WITH_BODY;
                    break;
                case TEXT_ONLY_TALL_WITH_BODY:
                    toString = DEF_TEXT_ONLY_TALL_WITH_BODY;
                    break;
                case TEXT_ONLY_UNDERLINED_WITH_DETAILS:
                    toString = DEF_TEXT_ONLY_UNDERLINED_WITH_DETAILS;
                    break;
                case TALL_WITH_BODY:
                    toString = DEF_TALL_WITH_BODY;
                    break;
                case TITLE_OVER_PHOTO_UNDERLINED:
                    toString = DEF_TITLE_OVER_PHOTO_UNDERLINED;
                    break;
                case TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS:
                    toString = DEF_TITLE_OVER_PHOTO_UNDERLINED_WITH_DETAILS;
                    break;
                case SQUARISH_WITH_TITLE_ABOVE:
                    toString = DEF_SQUARISH_WITH_TITLE_ABOVE;
                    break;
                case SQUARISH_WITH_TITLE_BELOW:
                    toString = DEF_SQUARISH_WITH_TITLE_BELOW;
                    break;
                case BODY_BELOW_PHOTO:
                    toString = DEF_BODY_BELOW_PHOTO;
                    break;
                case TEXT_ONLY_WITH_BODY_UNDERLINED:
                    toString = DEF_TEXT_ONLY_WITH_BODY_UNDERLINED;
                    break;
                case SEARCH_ONLINE_VIEW:
                    toString = DEF_TEXT_ONLY;
                    break;
                // Load-more, no-more-items and unknown ids such as -1 all land here and return
                // null.
                default:
                    toString = null;
            }
            return toString;
        }
    }
}
