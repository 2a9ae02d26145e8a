/*
 * Feeds breaking-news items into a RecyclerView, using one of three layouts (classic, ticker,
 * stacked) and a horizontal or vertical orientation that are read once from VerveUtils when the
 * adapter is built. setItems turns the incoming BreakingContent list into DataHolder pairs of
 * display block and content item in dataList, which getItemCount and onBindViewHolder read. The
 * raw list is kept in content and used to build the details pager on a tap. Each view holder
 * forwards row taps and close taps to one shared IViewHolderClick, which opens DetailsActivity or
 * BrowserActivity, or marks the item seen in SettingsManager and tells the OnChange owner. Close
 * taps also play a fade-and-shrink animation whose callback removes the row from dataList.
 */
package com.garrotor.droid.journalcourier.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.ads.VerveAdUtils;
import com.garrotor.droid.journalcourier.managers.ContentApiManager.BreakingContent;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.BrowserActivity;
import com.garrotor.droid.journalcourier.v2.DetailsActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.VerveUtils.BreakingNewsDisplayOrientation;
import com.garrotor.droid.journalcourier.v2.VerveUtils.BreakingNewsDisplayType;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.ColorHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssLinearLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssRelativeLayout;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssScalableTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ripple.RippleHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.ripple.RoundRectangleDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come only from dataList; content is the last list given to setItems and is read only on
 * tap, so the two can differ in size and order.
 */
public class BreakingNewsListAdapter extends RecyclerView.Adapter<BreakingNewsListAdapter.BreakingNewsViewHolder>
{
    /**
     * Longer block names are cut: a 50-character name keeps its first 39 characters plus "...", 42
     * characters in all.
     */
    private final static int MAX_BLOCK_LENGTH = 40;
    /**
     * Shown when a block name is null or empty.
     */
    private final static String DEFAULT_BLOCK_TEXT = "BREAKING NEWS";

    private EventLogger eventLogger;
    private Context context;
    private List<BreakingContent> content;
    private ArrayList<DataHolder> dataList;
    private OnChange onChange;
    /**
     * Set once in the constructor to a quarter of the screen width; for a 1080-pixel screen it is
     * 270, used as the maximum width of the classic block label.
     */
    private int displayBlockWidth = 0;

    /**
     * These three are field initializers, read once per adapter; holder inflation, the view casts
     * in binding and the close handling all assume they stay fixed for the adapter's life.
     */
    private final VerveUtils.BreakingNewsDisplayOrientation DISPLAY_ORIENTATION = VerveUtils.getBreakingNewsDisplayStyle();
    private final VerveUtils.BreakingNewsDisplayType DISPLAY_TYPE = VerveUtils.getBreakingNewsDisplayType();
    private final boolean showXButton = VerveUtils.breakingNewsAllowClose();

    public BreakingNewsListAdapter(Context context,
                                   OnChange onChange)
    {
        this.context = context;
        content = new ArrayList<BreakingContent>();
        dataList = new ArrayList<DataHolder>();
        this.onChange = onChange;
        // The context must be an Activity or this cast throws ClassCastException; integer division
        // drops the remainder, so 1081 pixels gives 270.
        displayBlockWidth = VerveUtils.getScreenWidth((Activity) context) / 4;

        eventLogger = VerveApplication.getInstance().getEventLogger();

        eventLogger.logDebugConfig("BreakingNewsListAdapter", "DISPLAY_ORIENTATION: " + DISPLAY_ORIENTATION.name() + ", DISPLAY_TYPE: " + DISPLAY_TYPE.name() + ", showXButton: " + showXButton);
    }

    @Override
    public BreakingNewsViewHolder onCreateViewHolder(ViewGroup parent, int typeView)
    {
        View view = null;

        // CLASSIC always uses the ticker layout whatever the orientation; TICKER and STACKED share
        // the horizontal and vertical layouts, and the holder constructor adjusts them per type.
        if (DISPLAY_TYPE.equals(BreakingNewsDisplayType.CLASSIC))
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_ticker, parent, false);
        else if (DISPLAY_TYPE.equals(BreakingNewsDisplayType.TICKER) ||
                 DISPLAY_TYPE.equals(BreakingNewsDisplayType.STACKED))
        {
            if (DISPLAY_ORIENTATION.equals(BreakingNewsDisplayOrientation.HORIZONTAL))
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_horizontal, parent, false);
            else if (DISPLAY_ORIENTATION.equals(BreakingNewsDisplayOrientation.VERTICAL))
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.breaking_news_vertical, parent, false);
        }

        // Every holder shares the single onItemClickListener field, which resolves positions
        // against dataList when the click happens.
        return new BreakingNewsViewHolder(view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(final BreakingNewsViewHolder viewHolder, int position)
    {
        final DataHolder dataHolder = dataList.get(position);

        // Both halves are dereferenced below, so a holder missing either is only logged and its
        // views keep what they held before.
        if (dataHolder.getDisplayBlock() == null ||
            dataHolder.getContentItem() == null)
        {
            // We have not enough data to initialize the view.
            eventLogger.logWarningContent("BreakingNewsListAdapter-onBindViewHolder", "Breaking news item error. Problematic item will not be shown!");
            return;
        }

        // Arrow
        if (hasContentItemBody(dataHolder.getContentItem()) ||
            hasContentItemLink(dataHolder.getContentItem()))
        {
            viewHolder.arrowImage.setVisibility(View.VISIBLE);
        }
        else
            viewHolder.arrowImage.setVisibility(View.GONE);

        // Title
        String newsTitle = dataHolder.getContentItem().getTitle();
        if (!TextUtils.isEmpty(newsTitle))
        {
            viewHolder.newsTitle.setText(newsTitle);
        }

        // Section text
        if (DISPLAY_TYPE.equals(BreakingNewsDisplayType.STACKED) ||
            DISPLAY_TYPE.equals(BreakingNewsDisplayType.TICKER))
        {
            String color = VerveAdUtils.extractColorValue(dataHolder.getContentItem().getAdCelAnnotateObject());
            String blockName = VerveAdUtils.extractCategoryValue(dataHolder.getContentItem().getAdCelAnnotateObject());

            // An empty category falls back to the display block's name; either way formatBlockName
            // strips markup and trims the length, and gives DEFAULT_BLOCK_TEXT if both are empty.
            if (TextUtils.isEmpty(blockName))
                blockName = formatBlockName(dataHolder.getDisplayBlock().getName());
            else
                blockName = formatBlockName(blockName);

            int colorInt = Color.RED;

            if (!TextUtils.isEmpty(color))
            {
                // A bare hex value gains the '#' prefix, so "FF8800" becomes "#FF8800" before it
                // reaches ColorHelper.
                if (!color.startsWith("#"))
                    color = "#" + color;

                colorInt = ColorHelper.getColor(color, Color.RED);

                // Measured after the prefix is added, so a six-character string here is '#' plus
                // five characters; such a value is replaced by red.
                if (color.length() == 6)
                    colorInt = Color.RED;
            }

            // Horizontal rows paint the block background with the color and pick white or black
            // label text for contrast; vertical rows color the label text itself.
            if (DISPLAY_ORIENTATION.equals(BreakingNewsDisplayOrientation.HORIZONTAL))
            {
                viewHolder.backgroundView.setBackgroundColor(colorInt);

                if (VerveUtils.isColorDark(colorInt))
                    ((CssTextView)viewHolder.blockName).setTextColor(Color.WHITE);
                else
                    ((CssTextView)viewHolder.blockName).setTextColor(Color.BLACK);
            }
            else if (DISPLAY_ORIENTATION.equals(BreakingNewsDisplayOrientation.VERTICAL))
            {
                ((CssTextView)viewHolder.blockName).setTextColor(colorInt);
            }

            ((CssTextView)viewHolder.blockName).setText(blockName.toUpperCase());
        }
        else if (DISPLAY_TYPE.equals(BreakingNewsDisplayType.CLASSIC))
        {
            // Classic labels are capped at the quarter-screen width computed in the constructor
            // and show the block name only, with no annotation color or category.
            if (displayBlockWidth > 0)
                ((CssScalableTextView)viewHolder.blockName).setMaxWidth(displayBlockWidth);

            ((CssScalableTextView)viewHolder.blockName).setText(formatBlockName(dataHolder.getDisplayBlock().getName()));
        }

        // Flexible UI
        VerveApplication.getInstance().getFlexibleUiHandler().applyBreakingNews(context.getApplicationContext(), viewHolder);
    }

    /**
     * Html.fromHtml turns markup and entities into plain text, so "Local &amp; State" becomes
     * "Local & State" before the length check.
     */
    private String formatBlockName(String blockName)
    {
        if (!TextUtils.isEmpty(blockName))
        {
            Spanned n = Html.fromHtml(blockName);
            blockName = n.toString();

            if (blockName.length() > MAX_BLOCK_LENGTH)
                blockName = blockName.substring(0, MAX_BLOCK_LENGTH - 1) + "...";
        }
        else
        {
            blockName = DEFAULT_BLOCK_TEXT;
        }

        return blockName;
    }

    @Override
    public int getItemCount()
    {
        // Counts dataList, not content, since only filtered and merged holders become rows.
        return dataList.size();
    }

    public List<BreakingContent> getItems()
    {
        return content;
    }

    /**
     * Rebuilds dataList from contentList for the current display type and always ends by calling
     * onChange, even when an exception emptied the list. A null list, and for ticker or classic an
     * empty list or one without a usable first item, throws BreakingNewsNoDataException
     * internally, which clears dataList.
     */
    public void setItems(List<BreakingContent> contentList)
    {
        try
        {
            if (contentList == null)
                throw new BreakingNewsNoDataException("Content list null!");

            // content is replaced before any filtering, so the tap handler later sees every item,
            // including untitled and seen ones.
            content = contentList;

            ArrayList<DataHolder> temp = new ArrayList<DataHolder>();

            // Switches on a fresh VerveUtils call, not on the DISPLAY_TYPE field captured at
            // construction.
            switch (VerveUtils.getBreakingNewsDisplayType())
            {
                case STACKED:
                    // Stacked mode keeps every unseen, titled item of every block; temp grows
                    // across this outer loop and the merge below runs again after each block is
                    // appended, so each pass compares against the items of all blocks read so far.
                    for (BreakingContent breakingContent : contentList)
                    {
                        for (ContentItem contentItem : breakingContent.getContentItems())
                        {
                            if (breakingContent.getDisplayBlock() != null &&
                                contentItem != null &&
                                !SettingsManager.getInstance().isContentItemMarkedAsSeenInList(contentItem) &&
                                !TextUtils.isEmpty(contentItem.getTitle()))
                            {
                                temp.add(new DataHolder(breakingContent.getDisplayBlock(), contentItem));
                            }
                        }

                        boolean change = false;

                        // On the first fill the whole of temp is taken as it is.
                        if (dataList.isEmpty())
                        {
                            dataList.addAll(temp);
                            change = true;
                        }
                        else
                        {
                            // Remove old
                            ArrayList<DataHolder> toRemoveArray = new ArrayList<DataHolder>();

                            // An existing holder survives only if temp has an entry with the same
                            // external id and block id whose publish date is equal or later. If
                            // the item is gone, or its new copy is dated earlier, the row is
                            // removed, and in the latter case the add pass below appends the new
                            // copy.
                            for (DataHolder holder : dataList)
                            {
                                DataHolder toRemove = holder;

                                for (DataHolder holder_data : temp)
                                {
                                    if (holder.getContentItem().getExternalId().equals(holder_data.getContentItem().getExternalId()) &&
                                            holder.getDisplayBlock().getId() == holder_data.getDisplayBlock().getId())
                                    {
                                        if (holder_data.getContentItem().getPubDate().after(holder.getContentItem().getPubDate()) ||
                                                holder_data.getContentItem().getPubDate().equals(holder.getContentItem().getPubDate()))
                                            toRemove = null;
                                    }
                                }

                                if (toRemove != null)
                                {
                                    toRemoveArray.add(toRemove);
                                    change = true;
                                }
                            }

                            // Removals are collected first and applied afterwards, because
                            // removing from dataList while iterating it would throw
                            // ConcurrentModificationException.
                            dataList.removeAll(toRemoveArray);

                            // Add new
                            ArrayList<DataHolder> toAddArray = new ArrayList<DataHolder>();

                            // Each temp entry not already matched by external id and block id is
                            // appended at the end, so new items appear after the surviving rows
                            // rather than in feed order.
                            for (DataHolder holder : temp)
                            {
                                DataHolder toAdd = holder;

                                for (DataHolder holder_data : dataList)
                                {
                                    if (holder.getContentItem().getExternalId().equals(holder_data.getContentItem().getExternalId()) &&
                                        holder.getDisplayBlock().getId() == holder_data.getDisplayBlock().getId())
                                    {
                                        toAdd = null;
                                    }
                                }

                                if (toAdd != null)
                                {
                                    toAddArray.add(toAdd);
                                    change = true;
                                }
                            }
                            dataList.addAll(toAddArray);
                        }

                        // One full refresh is posted per pass that changed anything; row-level
                        // notifications are not used here.
                        if (change)
                            notifyDataSetChanged();

                    }

                    break;
                case TICKER:
                case CLASSIC:
                    // Ticker and classic show a single row: the first item of the first
                    // BreakingContent, and any missing piece along that path counts as no data.
                    if (contentList.isEmpty() || contentList.get(0) == null)
                        throw new BreakingNewsNoDataException("Content list empty!");

                    BreakingContent breakingContent = contentList.get(0);

                    if (breakingContent.getContentItems() == null ||
                        breakingContent.getContentItems().isEmpty() ||
                        breakingContent.getContentItems().get(0) == null)
                    {
                        throw new BreakingNewsNoDataException("Content items exception");
                    }

                    ContentItem contentItem = breakingContent.getContentItems().get(0);

                    // If that item has already been closed (marked seen), dataList is left as it
                    // was rather than emptied.
                    if (!SettingsManager.getInstance().isContentItemMarkedAsSeen(contentItem))
                    {
                        if (breakingContent.getDisplayBlock() == null)
                            throw new BreakingNewsNoDataException("Display block null");

                        DataHolder holder = new DataHolder(breakingContent.getDisplayBlock(), contentItem);

                        // Either branch leaves exactly one holder in dataList, followed by a full
                        // refresh.
                        if (dataList.isEmpty())
                        {
                            dataList.add(holder);
                            notifyDataSetChanged();
                        }
                        else
                        {
                            dataList.clear();
                            dataList.add(holder);
                            notifyDataSetChanged();
                        }
                    }

                    break;
            }
        }
        catch (NullPointerException npe)
        {
            // Any null met while reading the feed, such as a block with a null item list in
            // stacked mode, drops every row instead of showing partial data; no change
            // notification is posted from here.
            dataList.clear();
            eventLogger.logErrorContent("BreakingNewsListAdapter-onBindViewHolder", "Error occured when loading breaking news data to adapter!");
        }
        catch (BreakingNewsNoDataException bnnd)
        {
            // Missing data is an expected case, so the list is emptied without logging.
            dataList.clear();
        }

        // Runs on every call, whether rows changed, were cleared or stayed the same.
        if (onChange != null)
            onChange.onChange();
    }

    @Override
    public void onViewDetachedFromWindow(BreakingNewsViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        // Stops any running intro or outro animation so it does not continue on a detached view.
        holder.rootView.clearAnimation();
    }

    @Override
    public void onViewRecycled(BreakingNewsViewHolder holder)
    {
        super.onViewRecycled(holder);
    }

    /**
     * Shared by all holders; positions come from getAdapterPosition at click time and index
     * dataList directly.
     */
    private IViewHolderClick onItemClickListener = new IViewHolderClick()
    {
        @Override
        public void onClick(int position)
        {
            // Holders only call in with positions above NO_POSITION, so this branch covers other
            // callers.
            if (position == RecyclerView.NO_POSITION)
            {
                Logger.logDebug("Clicked on LayoutPass!");
            }
            else
            {
                DisplayBlock displayBlock = dataList.get(position).getDisplayBlock();
                ContentItem contentItem = dataList.get(position).getContentItem();

                if (displayBlock == null ||
                    contentItem == null)
                    return;

                // A body takes priority over a link, so items with both open in DetailsActivity.
                if (hasContentItemBody(contentItem))
                {
                    // The pager list is rebuilt from the whole content list, not dataList, keeping
                    // every item with a body that is not marked seen in the list, across all
                    // blocks, in feed order.
                    ArrayList<ContentItem> contentItems = new ArrayList<ContentItem>();

                    for (BreakingContent content : content)
                    {
                        for (ContentItem cItem : content.getContentItems())
                        {
                            if (!SettingsManager.getInstance().isContentItemMarkedAsSeenInList(cItem) &&
                                hasContentItemBody(cItem))
                            {
                                contentItems.add(cItem);
                            }
                        }
                    }

                    if (!contentItems.isEmpty())
                    {
                        int itemPosition = -1;

                        // The loop does not stop at the first match, so with repeated external ids
                        // the last index wins. Example: with items A (body), B (no body) and C
                        // (body) and C tapped, the list is [A, C] and itemPosition is 1.
                        for (int x = 0; x < contentItems.size(); x++) {
                            if (contentItems.get(x).getExternalId().equals(contentItem.getExternalId()))
                                itemPosition = x;
                        }

                        // If the tapped item was filtered out by isContentItemMarkedAsSeenInList,
                        // nothing opens and no tap is reported.
                        if (itemPosition != -1) {
                            Intent intent = DetailsActivity.createIntent(displayBlock, contentItems, itemPosition, context);
                            context.startActivity(intent);

                            // The tap is reported only after the details activity has been
                            // started.
                            VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(displayBlock, contentItem);
                        }
                    }
                }
                else if (BreakingNewsListAdapter.hasContentItemLink(contentItem))
                {
                    // The browser title comes from the display block name and the URL from the
                    // item's link.
                    Intent intent = BrowserActivity.createIntent(displayBlock.getName(), contentItem.getLink(), context);
                    context.startActivity(intent);

                    VerveApplication.getInstance().getCAPI().reportTappingBreakingNewsBar(displayBlock, contentItem);
                }
            }
        }

        @Override
        public void onCloseClick(int position)
        {
            if (position == RecyclerView.NO_POSITION)
            {
                Logger.logDebug("Clicked on LayoutPass!");
            }
            else
            {
                // Stacked rows get the per-list seen mark that the stacked filter in setItems
                // checks; ticker and classic get the general seen mark their branch checks, so a
                // closed item is skipped on the next setItems.
                switch (DISPLAY_TYPE)
                {
                    case STACKED:
                        SettingsManager.getInstance().markContentItemAsSeenInList(dataList.get(position).getContentItem());
                        break;
                    case TICKER:
                    case CLASSIC:
                        SettingsManager.getInstance().markContentItemAsSeen(dataList.get(position).getContentItem());
                        break;
                }

                // The row itself is not removed here; the outro animation callback removes it from
                // dataList.
                if (onChange != null)
                    onChange.onChange();
            }
        }
    };

    /**
     * A non-empty body means the item can open in DetailsActivity; the item must not be null.
     */
    public static boolean hasContentItemBody(ContentItem item)
    {
        return (item.getBody() != null && item.getBody().length() > 0);
    }

    /**
     * A non-empty link means the item can open in BrowserActivity; the item must not be null.
     */
    public static boolean hasContentItemLink(ContentItem item)
    {
        return (item.getLink() != null && item.getLink().length() > 0);
    }

    public interface IViewHolderClick
    {
        public void onClick(int position);
        public void onCloseClick(int position);
    }

    /**
     * An inner (non-static) class, so it can read the adapter's display settings, context and
     * dataList, and post notifyItemRemoved.
     */
    public class BreakingNewsViewHolder extends RecyclerView.ViewHolder
    {
        protected CssRelativeLayout rootView;
        /**
         * Set only for horizontal stacked and ticker rows and null otherwise, as layoutDivider is
         * outside classic.
         */
        protected CssRelativeLayout backgroundView = null;
        protected CssLinearLayout layoutDivider = null;
        /**
         * Typed as View because classic layouts hold a CssScalableTextView and the others a
         * CssTextView; code that uses it casts by display type.
         */
        protected View blockName;
        protected CssTextView newsTitle;
        protected ImageView closeImage;
        protected ImageView arrowImage;

        protected IViewHolderClick listener;
        
        public BreakingNewsViewHolder(View view, IViewHolderClick listener)
        {
            super(view);

            this.listener = listener;

            rootView = (CssRelativeLayout) view.findViewById(R.id.rootView);

            // Ticker rows drop whatever margins the layout declares; the cast holds because the
            // view was inflated with the RecyclerView as its parent, which gives it
            // RecyclerView.LayoutParams.
            if (DISPLAY_TYPE.equals(BreakingNewsDisplayType.TICKER))
            {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) rootView.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                rootView.setLayoutParams(lp);
            }

            if ((DISPLAY_TYPE.equals(BreakingNewsDisplayType.STACKED)  ||
                 DISPLAY_TYPE.equals(BreakingNewsDisplayType.TICKER)) &&
                 DISPLAY_ORIENTATION.equals(BreakingNewsDisplayOrientation.HORIZONTAL))
            {
                DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

                // The colored block area is fixed at a quarter of the screen width, e.g. 270 of
                // 1080 pixels, and fills the row's height.
                int maxBlockBackgroundWidth = displaymetrics.widthPixels / 4;

                backgroundView = (CssRelativeLayout) view.findViewById(R.id.backgroundLayout);

                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(maxBlockBackgroundWidth,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                backgroundView.setLayoutParams(imageViewParams);
            }

            blockName = view.findViewById(R.id.textViewBlockName);
            newsTitle = (CssTextView) view.findViewById(R.id.textViewNewsTitle);
            closeImage = (ImageView) view.findViewById(R.id.buttonClose);
            arrowImage = (ImageView) view.findViewById(R.id.imageArrow);

            if (DISPLAY_TYPE.equals(BreakingNewsDisplayType.CLASSIC))
            {
                layoutDivider = (CssLinearLayout) view.findViewById(R.id.layoutDevider);
                layoutDivider.setElement(CSSElement.createWithClass("view", "separator"));

                newsTitle.setSelected(true);
            }
            else
            {
                // Non-classic rows get a ripple between the default stacked background and an
                // opaque mid-grey (125, 125, 125), and their block label is styled as a section
                // title.
                RoundRectangleDrawable drawableA =
                        new RoundRectangleDrawable(view.getContext().getResources().getColor(R.color.breaking_news_default_background_stacked), 0, 0, 0);

                RoundRectangleDrawable drawableB =
                        new RoundRectangleDrawable(Color.argb(255, 125, 125, 125), 0, 0, 0);

                RippleHelper.applyRipple(drawableA, drawableB, null, Color.argb(255, 125, 125, 125), rootView);

                ((CssTextView)blockName).setElement(CSSElement.createWithClass("view", "section-title"));
            }

            rootView.setElement(CSSElement.createWithClass("view", "breaking-news"));
            newsTitle.setElement(CSSElement.createWithClass("view", "title"));

            // Plays the intro only if the view is already shown; see playAnimationIn.
            AnimationBuilder.playAnimationIn(view);

            // Only the button is hidden when closing is not allowed; its listener stays attached.
            if (!showXButton)
                closeImage.setVisibility(View.GONE);

            rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = getAdapterPosition();
                    // Taps during a layout pass, when the position is NO_POSITION (-1), are
                    // ignored.
                    if (position > RecyclerView.NO_POSITION && listener != null)
                    {
                        listener.onClick(position);
                    }
                }
            });

            closeImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A close does two things in order: it starts the outro animation, whose
                    // callback removes the row from dataList and notifies, then calls onCloseClick
                    // below, which marks the item seen and calls onChange. The flag marks the last
                    // row, which changes when the callback fires.
                    AnimationBuilder.playAnimationOut(view, new AnimationBuilder.AnimationFinished()
                    {
                        @Override
                        public void onAnimationFinished()
                        {
                            // The position is read again when the callback runs, as earlier
                            // removals may have shifted it.
                            int position = getAdapterPosition();
                            if(position > RecyclerView.NO_POSITION) {
                                dataList.remove(position);
                            }
                            notifyItemRemoved(position);
                        }
                    }, getAdapterPosition() == getItemCount() - 1);

                    // Read afresh, so the position is the row's position as it stands when this
                    // line runs.
                    if (listener != null && getAdapterPosition() > RecyclerView.NO_POSITION)
                        listener.onCloseClick(getAdapterPosition());
                }
            });
        }

        public CssRelativeLayout getRootView() {
            return rootView;
        }

        public CssLinearLayout getLayoutDivider() {
            return layoutDivider;
        }

        public View getBlockName() {
            return blockName;
        }

        public CssTextView getNewsTitle() {
            return newsTitle;
        }
    }

    /**
     * Builds the 300 ms row animations: a fade-in that grows the row vertically from zero height,
     * and a fade-out that shrinks it to zero on both axes.
     */
    private static class AnimationBuilder
    {
        private static int ANIMATION_TIME = 300;
        private static final float ALPHA_FULL = 01f;
        private static final float ALPHA_NONE = 00f;

        /**
         * For rows other than the last, the finish callback runs when the animation starts, so the
         * row leaves dataList while still fading; for the last row it runs at the end, after the
         * view is made invisible.
         */
        private static AnimationSet createAnimationOutro(final View view, final AnimationFinished animationFinished, final boolean lastItem)
        {
            // Passing true makes both child animations share the set's interpolator.
            AnimationSet animationSet = new AnimationSet(true);

            AlphaAnimation alphaAnim = new AlphaAnimation(ALPHA_FULL, ALPHA_NONE);
            alphaAnim.setDuration(ANIMATION_TIME);
            // Scales from full size to zero on both axes, pivoting on the view's top-left corner
            // since no pivot is given.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0);
            scaleAnimation.setDuration(ANIMATION_TIME);

            animationSet.addAnimation(alphaAnim);
            animationSet.addAnimation(scaleAnimation);

            animationSet.setRepeatCount(0);

            animationSet.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (animationFinished != null && !lastItem)
                        animationFinished.onAnimationFinished();
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The set does not keep its end state, so without this the view would snap
                    // back to full size once the animation ends.
                    view.setVisibility(View.INVISIBLE);
                    if (animationFinished != null && lastItem)
                        animationFinished.onAnimationFinished();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            return animationSet;
        }

        private static AnimationSet createAnimationIntro(View view)
        {
            AnimationSet animationSet = new AnimationSet(true);

            AlphaAnimation alphaAnim = new AlphaAnimation(ALPHA_NONE, ALPHA_FULL);
            alphaAnim.setDuration(ANIMATION_TIME);
            // Only the y scale changes, from 0 to 1, so the row unfolds downward from its top edge
            // at full width.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1);
            scaleAnimation.setDuration(ANIMATION_TIME);

            animationSet.addAnimation(alphaAnim);
            animationSet.addAnimation(scaleAnimation);

            animationSet.setRepeatCount(0);

            return animationSet;
        }

        public static void playAnimationIn(View view)
        {
            // isShown is false for a view not yet attached to a visible window, and then nothing
            // plays.
            if (view.isShown())
            {
                AnimationSet animIn = createAnimationIntro(view);
                view.startAnimation(animIn);
            }
        }

        public static void playAnimationOut(View view, final AnimationFinished animationFinished, boolean isLastItem)
        {
            // When the view is not shown, no animation runs, so the finish callback, and the row
            // removal it carries, does not run either.
            if (view.isShown())
            {
                AnimationSet animOut = createAnimationOutro(view, animationFinished, isLastItem);
                view.startAnimation(animOut);
            }
        }

        public interface AnimationFinished
        {
            void onAnimationFinished();
        }
    }

    /**
     * Called at the end of every setItems and after every close tap.
     */
    public interface OnChange
    {
        void onChange();
    }

    // Helpers
    private class DataHolder
    {
        /**
         * Pairs one content item with the display block it came from; setItems matches holders on
         * the item's external id together with the block id.
         */
        private ContentItem contentItem;
        private DisplayBlock displayBlock;

        public DataHolder(DisplayBlock displayBlock, ContentItem contentItem)
        {
            this.contentItem = contentItem;
            this.displayBlock = displayBlock;
        }

        public DisplayBlock getDisplayBlock() { return displayBlock; }
        public ContentItem getContentItem() { return contentItem; }
    }

    /**
     * Signals missing or empty data inside setItems, where it is caught and leaves dataList empty.
     */
    private class BreakingNewsNoDataException extends Exception
    {
        public BreakingNewsNoDataException(String message)
        {
            super(message);
        }
    }
}
