/*
 * Shows a list of news items as swipeable summary pages in a ViewPager, one item per page, with a
 * "page X of Y" bar and left/right arrows. onVCreateView sizes the thumbnail from the screen and
 * orientation and binds the views. On tablets it also overlaps neighbouring pages, dims them with
 * a page transformer and resizes the layout after measuring. Each content response is merged into
 * the inherited contentItems list, and a trailing "loadMore" sentinel is added when more may
 * follow. refreshView then rebuilds every page, and building the sentinel's page starts the next
 * load.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.LFrameLayout;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.Date;
import java.util.List;

public class NewsSummariesFragment extends NewsFragment
{
    /**
     * Backs pagerNews with pages built straight from contentItems; it is created before the pager
     * exists but attached only once data arrives or fails.
     */
    private NewsPagerAdapter newsAdapter;

    private ViewPager pagerNews;

    private TextView pagerEmpty;

    private TextView textPageNumber;

    private View pageNumberContainer;

    private View arrowLeft;

    private View arrowRight;

    /**
     * Pixel size of the summary image, set once by calcSummaryThumb in onVCreateView and read by
     * the tablet measure listener and by getSummaryView.
     */
    private int summaryThumbWidth;

    private int summaryThumbHeight;

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class runs first, so inherited flags such as isTablet and isLandscape are read
        // below after its call.
        super.onVCreateView(inflater, container, savedInstanceState);

        newsAdapter = new NewsPagerAdapter();
        // Runs before any page is built, because getSummaryView and the tablet measure listener
        // rely on the computed thumbnail size.
        calcSummaryThumb();
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.news_summaries_screen, null);

        progressContainer = rootView.findViewById(R.id.progressContainer);
        contentContainer = rootView.findViewById(R.id.pagerContainer);
        pageNumberContainer = rootView.findViewById(R.id.pageNumberContainer);
        textPageNumber = (TextView) rootView.findViewById(R.id.textPageNumber);
        arrowLeft = rootView.findViewById(R.id.arrowLeft);
        arrowRight = rootView.findViewById(R.id.arrowRight);
        pagerNews = (ViewPager) rootView.findViewById(R.id.pagerNews);
        pagerEmpty = (TextView) rootView.findViewById(R.id.pagerEmpty);

        pagerNews.setOnPageChangeListener(new ViewPagerChangeListener());

        if (isTablet)
        {
            initViewTablet(rootView);
        }
        // Passes the inherited offset on; this class's setOffsets is empty, so layout is left
        // unchanged here.
        setOffsets(scrollableOffset);
        return rootView;
    }   

    /**
     * Derives the thumbnail width from the screen, less margins and spacing, and its height from a
     * fixed aspect ratio for each device and orientation case.
     */
    private void calcSummaryThumb()
    {
        int screenWidth = VerveUtils.getScreenWidth(getActivity());
        int screenHeight = VerveUtils.getScreenHeight(getActivity());

        if (isTablet)
        {
            int pagerMargin = getResources().getDimensionPixelSize(R.dimen.NewsSummariesFragment_viewpager_pageMargin);
            int summaryThumbSpacing = VerveUtils.pixFromDip(10, getActivity());
            
            if (isLandscape)
            {
                // Two thumbnails share the width in tablet landscape: with a 1280 px screen, a 40
                // px margin and 20 px spacing, (1280 - 80 - 40) * 0.5 = 580 wide and 580 / 1.25 =
                // 464 high.
                summaryThumbWidth = (int) ((screenWidth - pagerMargin * 2 - summaryThumbSpacing * 2) * 0.5);
                summaryThumbHeight = (int) (summaryThumbWidth / 1.25);
            }
            else
            {
                summaryThumbWidth = screenWidth - pagerMargin * 2 - summaryThumbSpacing;
                summaryThumbHeight = (int) (summaryThumbWidth / 1.5347);
            }
        }
        else
        {
            int summaryThumbSpacing = VerveUtils.pixFromDip(14, getActivity());
            
            // On phones the base is screenHeight in landscape and screenWidth in portrait, less
            // spacing on both sides; a 720 px base with 28 px spacing gives 664.
            summaryThumbWidth = (isLandscape ? screenHeight : screenWidth) - summaryThumbSpacing * 2;
            if (isLandscape)
            {
                // 16:9 in landscape, so 664 wide becomes 664 / 16 * 9 = 373 high after truncation.
                summaryThumbHeight = (int) ((summaryThumbWidth / 16.00) * 9.00);
            }
            else
            {
                // 4:3 in portrait, so 664 wide becomes 498 high.
                summaryThumbHeight = (int) ((summaryThumbWidth / 4.00) * 3.00);
            }
        }
    }

    private void initViewTablet(View view)
    {
        // Keeps two pages alive on each side of the current one, so partly visible neighbours are
        // already built when the pager scrolls.
        pagerNews.setOffscreenPageLimit(2);

        // A negative margin of twice the dimension pulls neighbouring pages into view on both
        // sides of the current page.
        pagerNews.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.NewsSummariesFragment_viewpager_pageMargin) * -1 * 2);
        pagerNews.setPageTransformer(false, new ViewPagerPageTransformer());

        if (isLandscape)
        {
            final int paginationHeight = getResources().getDimensionPixelOffset(R.dimen.news_summaries_screen_pageNumberContainer_height);
            final View pageNumberContainer = view.findViewById(R.id.pageNumberContainer);
            ((LFrameLayout) view).setMeasureListener(new LFrameLayout.MeasureListener()
            {
                @Override
                public void onMeasureFinished(int width, int height)
                {
                    // Height left for the pager once the pagination bar is taken out of the
                    // measured height.
                    int availableSpace = height - paginationHeight;

                    // If the space is no larger than the thumbnail, nothing is spare, so the bar
                    // keeps its base height with no padding.
                    if (availableSpace <= summaryThumbHeight)
                    {
                        pageNumberContainer.setPadding(0, 0, 0, 0);
                        pageNumberContainer.getLayoutParams().height = paginationHeight;
                    }
                    else
                    {
                        // Spare height goes into the bar's bottom padding. For example, height
                        // 800, bar 60 and thumbnail 464 give available 740 and padding 276. The
                        // bar then grows to 336 and the content container is set to 740 - 276 =
                        // 464, matching the thumbnail.
                        int padding = availableSpace - summaryThumbHeight;
                        pageNumberContainer.setPadding(0, 0, 0, padding);
                        pageNumberContainer.getLayoutParams().height = paginationHeight + padding;

                        ViewGroup.LayoutParams pageContainerParams = contentContainer.getLayoutParams();

                        int height2 = availableSpace - padding;
                        if(pageContainerParams.height != height2)
                        {
                            pageContainerParams.height = height2;
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDataFailed()
    {
        // Attaches the adapter once, on failure as well, so the pager still has an adapter even
        // when no data came back.
        if (pagerNews.getAdapter() == null)
        {
            pagerNews.setAdapter(newsAdapter);
        }
    }

    @Override
    protected void onDataReceived()
    {
        if (pagerNews.getAdapter() == null)
        {
            pagerNews.setAdapter(newsAdapter);
        }
    }

    /**
     * Merges one page of results into contentItems, keeps the trailing sentinel up to date,
     * refreshes the pager and then reports a page view or refreshes the ad.
     */
    @Override
    public void onContentRecieved(ContentResponse response)
    {
        // A response can arrive after the fragment is detached; the activity is needed below for
        // views and ad calls.
        if (getActivity() == null)
        {
            return;
        }

        // Taken before filtering, so the "more pages" test below looks at what the server sent,
        // not at what survived filterReceivedContent.
        int responseCount = response.getItems().size();

        // Drops trailing sentinels before merging, first "load more" and then "no more", so new
        // items are never appended behind one.
        if (contentItems.size() > 0 && isLoadMoreItem(contentItems.size() - 1))
        {
            contentItems.remove(contentItems.size() - 1);
        }

        if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1))
        {
            contentItems.remove(contentItems.size() - 1);
        }

        List<ContentItem> items = filterReceivedContent(response);

        // Page 0 replaces the list and resets the highlighted-item count; later pages append.
        if (response.getPageNum() == 0)
        {
            contentItems = items;
            highlightedItemsInserted = 0;
        }
        else
        {
            contentItems.addAll(items);
        }

        mergeWithHighlightedItems();

        // Falls back to the current time when the response has no update time, so
        // onNetworkStatusChanged always has a time to compare.
        lastUpdate = response.getLastUpdate() == null ? new Date() : response.getLastUpdate();

        // Plus "Load more item"
        if (!isSavedNews && !isSavedVideos && !isSearchBlock && responseCount % 21 == 0)
        {
            if (contentItems.size() > 0 && isNoMoreItem(contentItems.size() - 1))
            {
                contentItems.remove(contentItems.size() - 1);
            }

            if (responseCount > 0 && !isFiltered())
            {
                ContentItem loadMore = new ContentItem();
                loadMore.setExternalId("loadMore");
                contentItems.add(loadMore);
            }
        }

        onDataReceived();

        setContentShown(true);
        refreshView();

        // Cleared only after the list and views are updated, so a load started by building the
        // sentinel page cannot run against a half-merged list.
        isLoading = false;

        // The first page counts as a page view; later pages only refresh the ad, through
        // DetailsActivity for highlighted content and through NavigationActivity otherwise.
        if(response.getPageNum() == 0)
        {
            reportPageView();
        }
        else
        {
            if(isHighlightedContent)
            {
                ((DetailsActivity)getActivity()).refreshAdOnCurrentPage();
            }
            else
            {
                ((NavigationActivity)getActivity()).refreshAd(true);
            }
        }
    }

    @Override
    protected void reportPageView()
    {
        // The breaking-news block comes from NavigationActivity, so it is skipped and passed as
        // null when the host is a DetailsActivity.
        DisplayBlock breakingNewsBarDisplayBlock = isHighlightedContent ? null : ((NavigationActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock();

        VerveApplication.getInstance().getCAPI().reportPageView(displayBlock, null, false, breakingNewsBarDisplayBlock, SettingsManager.CategoryLayoutMode.SUMMARIES);
    }

    @Override
    public void refreshView()
    {
        // An empty list hides the pager and page bar and shows the empty text instead.
        if (contentItems.size() == 0)
        {
            pagerNews.setVisibility(View.GONE);
            pagerEmpty.setVisibility(View.VISIBLE);
            pageNumberContainer.setVisibility(View.GONE);
        }
        else
        {
            pagerNews.setVisibility(View.VISIBLE);
            pagerEmpty.setVisibility(View.GONE);
            pageNumberContainer.setVisibility(View.VISIBLE);
            updatePageNumber(pagerNews.getCurrentItem());
        }

        // Because getItemPosition returns POSITION_NONE, this destroys and rebuilds every live
        // page, not only new ones.
        newsAdapter.notifyDataSetChanged();
    }

    @Override
    public View getViewForTouchInteraction()
    {
        return null;
    }

    /**
     * Shows "page X of Y" and the arrows; X comes from the pager's current item and Y from
     * getTotalArticlesCount, so a trailing sentinel is not counted.
     */
    private void updatePageNumber(final int pos)
    {
        int total = newsAdapter.getTotalArticlesCount();
        // No text is set while there are no real articles, which also covers a list that holds
        // only a sentinel.
        if (total < 1)
        {
            return;
        }
        final int position = pagerNews.getCurrentItem();

        textPageNumber.setText(String.format(getString(R.string.page_of_total), (position + 1), total));

        // The left arrow shows only after the first page and the right one only before the last
        // real article; with 3 articles on page 3, 2 + 1 < 3 is false, so the right arrow is
        // hidden.
        arrowLeft.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        // Listeners are set again on each update because they capture the position current at that
        // moment.
        arrowLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pagerNews.setCurrentItem(position - 1);
            }
        });

        arrowRight.setVisibility(position + 1 < total ? View.VISIBLE : View.GONE);
        arrowRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pagerNews.setCurrentItem(position + 1);
            }
        });

    }

    @Override
    public void onNetworkStatusChanged(boolean connected)
    {
        if (connected && !isSavedNews && !isSavedVideos && !isSearchBlock)
        {
            Date current = new Date();
            // Refreshes on reconnect only when the data is at least 300000 ms (five minutes) old,
            // measured from lastUpdate.
            if (current.getTime() - lastUpdate.getTime() >= 300000L)
            {
                Logger.logDebug("Network status changed - refresh data.");

                refreshData(false);
            }
            else
            {
                Logger.logDebug("Network status changed - content is up-to-date - no need to refresh data.");
            }
        }
    }

    private class ViewPagerChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrollStateChanged(int arg0)
        {
            // nop
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
            // nop
        }

        @Override
        public void onPageSelected(int pos)
        {
            // Keeps the page label and arrows in step after every swipe or arrow tap.
            updatePageNumber(pos);
        }

    }

    /**
     * Holds the dimming overlay of a tablet page, stored as the page's tag by instantiateItem and
     * read by the transformer.
     */
    private static class ViewPagerViewHolder
    {
        public View dimmView;
    }

    private static class ViewPagerPageTransformer implements ViewPager.PageTransformer
    {
        @SuppressLint("NewApi")
        @Override
        public void transformPage(View page, float position)
        {
            // View.setAlpha exists from API 11 on, so older devices get no dimming animation.
            if (Build.VERSION.SDK_INT >= 11)
            {
                // Maps pager offset to dimming: offset 0 (centred) gives progress 1 and alpha 0,
                // fully visible; offset ±1 gives progress 0 and alpha 1; offset ±0.5 gives alpha
                // 0.5.
                float progress = Math.abs(Math.abs(position) - 1);
                ViewPagerViewHolder holder = (ViewPagerViewHolder) page.getTag();
                holder.dimmView.setAlpha(1.0f - progress);
            }
        }
    }

    private class NewsPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // Counts the sentinel too, so the "load more" item gets a page of its own.
            return contentItems.size();
        }

        /**
         * Number of real articles: one less than the list size when the last item is a "loadMore"
         * or "noMoreItems" sentinel, so 22 items ending in "loadMore" give 21.
         */
        private int getTotalArticlesCount()
        {
            if (contentItems.size() > 0 && ("loadMore".equals(contentItems.get(contentItems.size() - 1).getExternalId()) || "noMoreItems".equals(contentItems.get(contentItems.size() - 1).getExternalId())))
            {
                return contentItems.size() - 1;
            }
            return contentItems.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Marks every page as changed so that notifyDataSetChanged rebuilds each live page
            // from the current contentItems.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(View collection, int position, Object view)
        {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Parcelable saveState()
        {
            // No adapter state is saved; pages are rebuilt from contentItems.
            return null;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1)
        {
            // nop
        }

        @Override
        public void startUpdate(View view)
        {
            // nop
        }

        @Override
        public void finishUpdate(View view)
        {
            // nop
        }

        @SuppressLint("NewApi")
        @Override
        public Object instantiateItem(View collection, final int position)
        {
            Logger.logDebug("pagerNews - instantiateItem - position:" + position);

            ContentItem item = contentItems.get(position);

            MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(item);
            String imageURL = null;
            if (mediaItem != null)
            {
                imageURL = VerveUtils.getThumbUrl(mediaItem);
            }

            String externalId = item.getExternalId();
            View view;
            if ("loadMore".equals(externalId))
            {
                // The load starts when the pager builds this page, which with offscreen pages can
                // come before the page is shown.
                loadMoreData();
                view = getLoadMoreView();
            }
            else if ("searchMore".equals(externalId))
            {
                view = getSummaryNoImageView(position);
            }
            else if (imageURL != null && imageURL.length() > 0)
            {
                view = getSummaryView(position);
            }
            else
            {
                view = getSummaryNoImageView(position);
            }
            
            if(isTablet)
            {
                // Tablet layouts carry a dimming rectangle; the holder lets the transformer find
                // it again without a fresh lookup.
                ViewPagerViewHolder holder = new ViewPagerViewHolder();
                holder.dimmView = view.findViewById(R.id.dimmRectangle);
                view.setTag(holder); //Save holder for later to dim/undim

                // The page that is current when built starts undimmed, hidden by alpha from API 11
                // or by visibility before it, because no transform may have run for it yet.
                if(position == pagerNews.getCurrentItem()) //+ selected view should be undimmed
                {
                    if (Build.VERSION.SDK_INT >= 11)
                    {
                        holder.dimmView.setAlpha(0.0f);
                    }
                    else
                    {
                        holder.dimmView.setVisibility(View.GONE);
                    }
                }
            }

            ((ViewGroup) collection).addView(view);
            return view;
        }

        private View getLoadMoreView()
        {
            View view;
            if (isTablet)
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.tablet_news_summaries_item_progress, null);
            }
            else
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.news_summaries_item_progress, null);
            }

            return view;
        }

        /**
         * Builds a page with title, optional date, body text, badge, a thumbnail sized to the
         * computed dimensions and video/gallery overlays.
         */
        private View getSummaryView(final int position)
        {
            final ContentItem item = contentItems.get(position);

            View view;
            if (isTablet)
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.tablet_news_summaries_item, null);
            }
            else
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.news_summaries_item, null);
            }

            View summaryContainer = view.findViewById(R.id.summaryContainer);
            summaryContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Passes the captured position, so the tap refers to the item this page was
                    // built for.
                    NewsSummariesFragment.this.onNewsItemClick(position);
                }
            });
            
            RelativeLayout badgePlaceholder = (RelativeLayout) view.findViewById(R.id.badgePlaceholder);
            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);

            // title
            StaticTextView textNews = (StaticTextView) view.findViewById(R.id.textNews);
            textNews.setText(item.getTitle());

            // date
            TextView textNewsDate = (TextView) view.findViewById(R.id.textNewsDate);
            textNewsDate.setText(showNewsPubDate ? VerveUtils.formatNewsPubDate(item.getPubDate()) : "");
            textNewsDate.setVisibility(showNewsPubDate ? View.VISIBLE : View.GONE);

            // summary
            StaticTextView textNewsSummary = (StaticTextView) view.findViewById(R.id.textNewsSummary);
            textNewsSummary.setText(item.getPlainBody());

            // image
            if (!isTablet || isLandscape)
            {
                RelativeLayout imgContainer = (RelativeLayout) view.findViewById(R.id.imgContainer);

                LinearLayout.LayoutParams imgContainerParams = (LinearLayout.LayoutParams) imgContainer.getLayoutParams();
                imgContainerParams.height = summaryThumbHeight;
                imgContainer.setLayoutParams(imgContainerParams);
            }

            if (isTablet && isLandscape)
            {
                View dimmView = view.findViewById(R.id.dimmRectangle);
                dimmView.getLayoutParams().height = summaryThumbHeight;
            }

            ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);

            String imageURL = null;
            MediaItem mediaItem = VerveUtils.getMediaItemWithThumbUrl(item);
            if (mediaItem != null)
            {
                // Images taller than wide are requested by height only and fitted whole; others
                // are requested at the full thumbnail width and height.
                if (mediaItem.getHeight() > mediaItem.getWidth())
                {
                    imageURL = VerveUtils.getThumbUrl(mediaItem, 0, summaryThumbHeight, false);

                    imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                else
                {
                    imageURL = VerveUtils.getThumbUrl(mediaItem, summaryThumbWidth, summaryThumbHeight, true);
                }
            }

            // No download starts when no URL was built, for example when no media item has a
            // thumbnail.
            if (imageURL != null && imageURL.length() != 0)
            {
                VerveUtils.downloadListingImage(item, imgIcon, imageURL);
            }

            // video overlay
            ImageView imgVideoOverlay = (ImageView) view.findViewById(R.id.imgVideoOverlay);
            imgVideoOverlay.setVisibility(showVideoOverlay(item) ? View.VISIBLE : View.GONE);

            // gallery overlay
            ImageView imgGalleryOverlay = (ImageView) view.findViewById(R.id.imgGalleryOverlay);
            imgGalleryOverlay.setVisibility(showGalleryOverlay(item) ? View.VISIBLE : View.GONE);

            return view;
        }

        /**
         * Builds the text-only page; a "searchMore" item reuses it with the search title and
         * prompt and no date.
         */
        private View getSummaryNoImageView(final int position)
        {
            final ContentItem item = contentItems.get(position);

            View view;
            if (isTablet)
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.tablet_news_summaries_item_no_photo, null);
            }
            else
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.news_summaries_item_no_photo, null);
            }

            LinearLayout summaryContainer = (LinearLayout) view.findViewById(R.id.summaryContainer);
            summaryContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NewsSummariesFragment.this.onNewsItemClick(position);
                }
            });

            RelativeLayout badgePlaceholder = (RelativeLayout) view.findViewById(R.id.badgePlaceholder);
            NewsBadgeFactory.setBadge(item, badgePlaceholder, false);

            // Decides the title, summary and date for the search prompt.
            boolean isSearchMore = "searchMore".equals(item.getExternalId());

            TextView textNewsDate = (TextView) view.findViewById(R.id.textNewsDate);
            // The date is blank and hidden for the search prompt or when publish dates are off.
            textNewsDate.setText(isSearchMore || !showNewsPubDate ? "" : VerveUtils.formatNewsPubDate(item.getPubDate()));
            textNewsDate.setVisibility((isSearchMore || !showNewsPubDate) ? View.GONE : View.VISIBLE);

            // title
            StaticTextView textNews = (StaticTextView) view.findViewById(R.id.textNews);
            textNews.setText(isSearchMore ? getResources().getString(R.string.search) : item.getTitle());

            // summary
            StaticTextView textNewsSummary = (StaticTextView) view.findViewById(R.id.textNewsSummary);
            textNewsSummary.setText(isSearchMore ? getResources().getString(R.string.continue_searching_online_) : item.getPlainBody());

            return view;
        }
    }

    /**
     * Empty on purpose: this layout applies no scroll offset.
     */
    @Override
    public void setOffsets(int yOffset)
    {
    }
}
