/*
 * Supplies the pages of a swipeable media gallery, one inflated item per MediaItem. Each page
 * shows a thumbnail sized to a fixed viewWidth by viewHeight box, with a video overlay for media
 * that are not images. setItems must run before the pager asks for pages. In circular mode the
 * pager sees 2000 positions that map back to real items by modulo, and getStartPosition gives the
 * middle starting page. The activity and click listener are held weakly, so the adapter does not
 * keep them alive, and setVideoLoading forces every page to rebuild.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.LoaderImageView;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.data.ImageLoader;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssFrameLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class DetailsMediaAdapter extends PagerAdapter {
    
    private List<MediaItem> mediaItems;

    private WeakReference<MediaItemClickListener> clickListenerRef;
    private boolean isCircular;
    private int itemCount;
    private int startPosition;
    private int videoLoadingPos = -1;
    /**
     * Real index of the page most recently instantiated; shared by all pages and overwritten on
     * each instantiateItem call.
     */
    private int currentPos;
    private static final int MAX_VALUE = 2000;
    
    private WeakReference<VerveFragmentActivity> activityRef;
    private int viewWidth;
	private int viewHeight;
	private String videoTitle;
    
    public DetailsMediaAdapter(VerveFragmentActivity activity, DisplayBlock displayBlock,
    		int viewWidth, int viewHeight, String videoTitle) {
    	activityRef = new WeakReference<VerveFragmentActivity>(activity);
    	
    	this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		
		this.videoTitle = videoTitle;
    }
    
    public void setItems(List<MediaItem> swipeItems) {
        mediaItems = swipeItems;
        itemCount = mediaItems.size();
        // Circular mode needs at least two items; with a single item the pager stays linear.
        isCircular = VerveUtils.isCircularViewPager() && itemCount > 1;
        VerveApplication.getInstance().getEventLogger().logDebugConfig("DetailsMediaAdapter-setItems", "circular view pager: " + isCircular);
        if (isCircular) {
            // start in the middle, on a multiple of the item count
            startPosition = MAX_VALUE / 2;
            // With 3 items, 1000 % 3 is 1, so startPosition steps down to 999, which maps to real
            // item 0 with about a thousand pages on each side.
            while(startPosition % itemCount != 0) {
                startPosition--;
            }
        }
    }

    private VerveFragmentActivity getActivity() {
        return (activityRef != null && activityRef.get() != null) ?
                activityRef.get() : null;
    }
    
    @Override
    public int getCount() {
        return isCircular ? MAX_VALUE : itemCount;
    }
    
    @Override
    public int getItemPosition (Object object) {
        // POSITION_NONE makes the pager destroy and re-instantiate every page on
        // notifyDataSetChanged, which setVideoLoading relies on to refresh the progress bars.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
    
    @Override
    public Parcelable saveState() {
        // No state is kept across restores; pages are rebuilt from the current items.
        return null;
    }
    
    @Override
    public void restoreState(Parcelable savedState, ClassLoader classLoader) {
    }
    
    @Override
    public void startUpdate(ViewGroup view){
    }
    
    @Override
    public void finishUpdate(ViewGroup view){
    }
    
    @Override
    public void destroyItem(ViewGroup pageContainer, int position, Object object) {
        Logger.logDebug("galleryPager - destroyItem - position:" + position);
        ViewGroup view = (ViewGroup) object;
        pageContainer.removeView(view);
    }
    
    @Override
    public Object instantiateItem(ViewGroup pageContainer, int position) {
        currentPos = getRealPosition(position);
        Context context = pageContainer.getContext();
        Logger.logDebug("galleryPager - instantiateItem - position:" + currentPos);
        final MediaItem mediaItem = mediaItems.get(currentPos);
        ViewGroup item = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.details_media_pager_item, null);
        final LoaderImageView imgIcon = (LoaderImageView) item.findViewById(R.id.imgIcon);

        // Any media type not starting with "image/" counts as video.
        final boolean isVideo = !mediaItem.getMediaType().startsWith("image/");
        if (isVideo) {
            item.findViewById(R.id.imgVideoOverlay).setVisibility(View.VISIBLE);
        }
    	
    	ViewGroup.LayoutParams params = imgIcon.getLayoutParams();
        params.width = viewWidth;
		params.height = viewHeight;
		imgIcon.setLayoutParams(params);
		
		float container_ratio = (float) viewWidth / (float) viewHeight;
        float image_ratio = (float) mediaItem.getWidth() / (float) mediaItem.getHeight();

        final String imageUrl;
		
    	// Images wider than the box are fetched by height only and center-cropped; others are
    	// fitted inside both dimensions. Example: a 400x300 box has ratio 1.33, so a 1600x900
    	// image (1.78) is cropped while a 900x1600 one (0.56) is fitted.
    	if (image_ratio > container_ratio) {
    		imageUrl = VerveUtils.getThumbUrl(mediaItem, 0, viewHeight, false);
    		imgIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	} else { 
    		imageUrl = VerveUtils.getThumbUrl(mediaItem, viewWidth, viewHeight, true);
    		imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	}
        
        VerveApplication.getInstance().getFlexibleUiHandler().applyMediaGalleryInlineItem((CssFrameLayout) item.findViewById(R.id.mediaPagerItemRoot));
        
        // An empty URL skips loading entirely, so that page shows no progress bar.
        if (imageUrl.length() != 0) {
            final View progressBar = item.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            imgIcon.setLoadListener(new LoaderImageView.LoadListener() {
                @Override
                public void onImageLoaded() {
                    // The spinner stays visible while currentPos equals the position marked by
                    // setVideoLoading; the listener then detaches itself so it runs once.
                    if (currentPos != videoLoadingPos) {
                        progressBar.setVisibility(View.GONE);
                    }
                    imgIcon.setLoadListener(null);
                }
            });
            ImageLoader.getInstance(context).setImage(imgIcon, imageUrl);
        }

        pageContainer.addView(item);
        // Captures this page's real index, since currentPos may have changed by the time the page
        // is clicked.
        final int tmpCurrentPos = currentPos;
        // The listener is read when the page is built, so one set later applies only to pages
        // instantiated afterwards.
        final MediaItemClickListener clickListener = getClickListener();
        if (clickListener != null) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(tmpCurrentPos);
                }
            });
        }
        return item;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getRealPosition(int pos) {
        // Example: with 3 items, position 1000 maps to 1; in linear mode positions are already in
        // range and pass through unchanged.
        return pos % itemCount;
    }

    public void setOnClickListener(MediaItemClickListener mediaItemClickListener) {
        clickListenerRef = new WeakReference<MediaItemClickListener>(mediaItemClickListener);
    }

    private MediaItemClickListener getClickListener() {
        return (clickListenerRef != null && clickListenerRef.get() != null) ? 
                clickListenerRef.get() : null;
    }

    public void setVideoLoading(int position) {
        videoLoadingPos = position;
        notifyDataSetChanged();
    }

    public interface MediaItemClickListener {
        void onClick(int position);
    }
}
