/*
 * Lets the user drag RecyclerView items to a new position, acting as both an item decoration and a
 * touch listener that must each be registered on the list. A touch on an item, or on its handle
 * view, starts a drag: the item is copied into a bitmap, the real view is hidden, and the copy
 * follows the finger in onDrawOver. While dragging, getItemOffsets slides neighbouring items out
 * of the way and the list scrolls itself near its edges. On release, getNewPosition picks the drop
 * slot from the hover centre and only reports old and new positions to the ReorderListener, which
 * must move the data itself.
 */
package com.garrotor.droid.journalcourier.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class ReorderItemDecoration extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    /**
     * Scroll distance per move event is this fraction of how deep the finger is inside an edge
     * zone.
     */
    private static final float SCROLLING_SPEED = 0.6f;
    /**
     * The top and bottom 15% of the list height are auto-scroll zones; with a height of 1000 the
     * borders are at 150 and 850.
     */
    private static final float SCROLL_WINDOW = 0.15f;

    /**
     * Alpha applied to the floating copy: 255 * 0.7 = 178.5, truncated to 178.
     */
    private static final float HOVER_ITEM_ALPHA = 0.7f;
    private static final int HOVER_ITEM_BG_COLOR = 0x00000000;

    private ReorderListener reorderListener;
    /**
     * -1 means no handle view is set, so a touch anywhere on an item starts a drag.
     */
    private int handleResId = -1;
    /**
     * Stays NO_POSITION while idle; otherwise holds the dragged item's layout position, which
     * turns on the offset logic in getItemOffsets.
     */
    private int selectedItemPosition = RecyclerView.NO_POSITION;

    /**
     * Updated to the latest finger Y on every move event, not only on the initial press.
     */
    private int downY;
    private int currentPosY;
    /**
     * Gap between the item's top and the finger at grab time, so the copy keeps the same grip
     * point as it moves.
     */
    private int currentOffsetY;

    /**
     * Moving rectangle of the floating copy; hoverStateBounds keeps the item's original rectangle
     * and supplies its height.
     */
    private Rect hoverItemBounds;
    private Rect hoverStateBounds;

    private boolean isDragging;
    private BitmapDrawable hoverItem;
    private Paint bgColor = new Paint();

    /**
     * listStart and listCount define the half-open range of positions that get drag offsets; both
     * start at 0, so no item is shifted until a count is set.
     */
    private int listStart;
    private int listCount;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A negative dy (scrolling up) increases currentPosY, which keeps it in step with the
            // content.
            currentPosY = currentPosY - dy;
        }
    };

    /**
     * Not registered here; the caller must add it to the RecyclerView.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    public void setReorderListener(ReorderListener listener) {
        reorderListener = listener;
    }

    public void setHandleResId(int handleResId) {
        this.handleResId = handleResId;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, recyclerView, state);

        // set offsets for the view presenting to the current position
        if (selectedItemPosition != RecyclerView.NO_POSITION) {
            // hoverItemBounds is non-null here because a drag sets the position only after
            // createHoverBitmap.
            int itemPos = recyclerView.getChildLayoutPosition(view);
            if (isValidItem(itemPos)) {
                if (itemPos == selectedItemPosition) {
                    // Hidden because the floating bitmap stands in for it; getNewPosition also
                    // skips it by checking visibility.
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);

                    // shift down items above the selected one once the hovering item passes them
                    float centerY = hoverItemBounds.top + hoverItemBounds.height() / 2;
                    if (itemPos < selectedItemPosition && view.getBottom() > centerY) {
                        // Example: hover centre 250, item above with bottom 300 and height 100
                        // gives delta 0.5; a hover height of 120 then shifts it down 60.
                        float delta = Math.min((view.getBottom() - centerY) / view.getHeight(), 1f);
                        outRect.top = (int) (hoverItemBounds.height() * delta);
                        // The negative bottom cancels the top inset, so the view moves without
                        // changing the total space it takes.
                        outRect.bottom = -outRect.top;
                    }

                    // shift up items below the selected one once the hovering item passes them
                    if (itemPos > selectedItemPosition && view.getTop() < centerY) {
                        float delta = Math.min((centerY - view.getTop()) / view.getHeight(), 1f);
                        outRect.bottom = (int) (hoverItemBounds.height() * delta);
                        outRect.top = -outRect.bottom;
                    }
                }
            }
        } else {
            // Runs after a drag ends, once invalidateItemDecorations re-lays the items, clearing
            // shifts and showing the hidden item again.
            outRect.top = 0;
            outRect.bottom = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    protected boolean isValidItem(int position) {
        return position >= listStart && position < (listStart + listCount);
    }

    private int getNewPosition(RecyclerView recyclerView) {
        // calculate child position beyond which we need to reorder
        int childCount = recyclerView.getLayoutManager().getChildCount();
        float centerY = hoverItemBounds.top + hoverItemBounds.height() / 2;
        // positionAbove ends as the largest visible position whose centre is above the hover
        // centre; positionBelow ends as the smallest at or below it.
        int positionAbove = 0;
        int positionBelow = Integer.MAX_VALUE;

        // get target position based on passed and target views
        for (int i = 0; i < childCount; ++i) {
            View nextChild = recyclerView.getLayoutManager().getChildAt(i);

            // the selected item is hidden while it is hovering
            if (nextChild.getVisibility() == View.VISIBLE) {
                int childPosition = recyclerView.getChildLayoutPosition(nextChild);

                if (childPosition != selectedItemPosition) {
                    float viewCenterY = nextChild.getTop() + nextChild.getHeight() / 2;

                    if (centerY > viewCenterY) {
                        if (childPosition > positionAbove) {
                            positionAbove = childPosition;
                        }

                    } else if (centerY <= viewCenterY && childPosition < positionBelow) {
                        positionBelow = childPosition;
                    }
                }
            }
        }

        // new position is the greatest card from the above items
        // or the smallest from the below items, if we keep going up
        int newPos = 0;
        if (positionBelow != Integer.MAX_VALUE) {
            // Example: item 5 dragged up with its centre between items 1 and 2 gives positionBelow
            // 2, which becomes 3 and then newPos 2. Dragged down from 2 to between 4 and 5 gives
            // positionBelow 5 and newPos 4.
            if (positionBelow < selectedItemPosition) {
                ++positionBelow;
            }
            newPos = positionBelow - 1;
        } else {
            // With nothing below the hover centre, the drop goes after the last passed item; going
            // down from 5 past 7 gives 7.
            if (positionAbove < selectedItemPosition) {
                ++positionAbove;
            }
            newPos = positionAbove;
        }

        return newPos;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        boolean isAllowed = false;

        // Event coordinates are relative to the RecyclerView, as are the child's left and top.
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (child != null) {
            if (handleResId != -1) {
                View handle = child.findViewById(handleResId);
                if (handle == null) return false;

                isAllowed = handle.getVisibility() == View.VISIBLE;
                if (!isAllowed) return false;

                // Test to see if the handle was the target
                int[] childLocation = new int[2];
                child.getLocationInWindow(childLocation);

                int[] handleLocation = new int[2];
                handle.getLocationInWindow(handleLocation);

                // The handle's offset inside the child comes from the window locations and is then
                // placed in RecyclerView coordinates for the hit test.
                int xRel = handleLocation[0] - childLocation[0];
                int yRel = handleLocation[1] - childLocation[1];
                Rect rect = new Rect(child.getLeft() + xRel, child.getTop() + yRel, child.getLeft() + xRel + handle.getWidth(), child.getTop() + yRel + handle.getHeight());
                isAllowed = rect.contains((int) event.getX(), (int) event.getY());
            } else {
                // without a handle the whole item is the handle
                isAllowed = true;
            }

            if (isAllowed) {
                // user can move the item
                setIsDragging(true);
                hoverItem = createHoverBitmap(child);
                currentPosY = (int) event.getY();
                currentOffsetY = currentPosY - child.getTop();

                downY = currentPosY;

                selectedItemPosition = recyclerView.getChildLayoutPosition(child);
            }
        }

        // Returning true sends the rest of the gesture to onTouchEvent.
        return isAllowed;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {

            // Only ACTION_UP commits a move; ACTION_CANCEL just ends the drag without notifying
            // the listener.
            if (selectedItemPosition != RecyclerView.NO_POSITION && event.getAction() == MotionEvent.ACTION_UP) {
                int newPosition = getNewPosition(recyclerView);

                if (reorderListener != null) {
                    reorderListener.onReorder(selectedItemPosition, newPosition);
                }
            }

            setIsDragging(false);

            selectedItemPosition = RecyclerView.NO_POSITION;
            hoverItem = null;
            // Re-runs getItemOffsets, which resets every item now that no position is selected.
            recyclerView.invalidateItemDecorations();
        } else {
            downY = (int) event.getY();
            if (hoverItem != null) {
                hoverItemBounds.top = downY - currentOffsetY;
                // The copy may rise at most half its height above the list's top edge; there is no
                // lower limit.
                if (hoverItemBounds.top < -hoverStateBounds.height() / 2) {
                    hoverItemBounds.top = -hoverStateBounds.height() / 2;
                }
                hoverItemBounds.bottom = hoverItemBounds.top + hoverStateBounds.height();
                hoverItem.setBounds(hoverItemBounds);
            }

            float scrollDiff = 0;
            float bottomScrollBorder = recyclerView.getHeight() * (1 - SCROLL_WINDOW);
            float topScrollBorder = recyclerView.getHeight() * SCROLL_WINDOW;
            if (downY > bottomScrollBorder) {
                scrollDiff = downY - bottomScrollBorder;
            } else if (downY < topScrollBorder) {
                scrollDiff = downY - topScrollBorder;
            }
            // Inside the top zone scrollDiff is negative, so the list scrolls up; example: height
            // 1000 and finger at 900 scroll 30 px down.
            int scrollDistance = (int)(scrollDiff * SCROLLING_SPEED);
            recyclerView.scrollBy(0, scrollDistance);
            // Needed so neighbours re-shift against the moved hover bounds.
            recyclerView.invalidateItemDecorations();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private void setIsDragging(boolean isDragging) {
        this.isDragging = isDragging;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (hoverItem != null) {
            hoverItem.setAlpha((int) ((float) 255 * HOVER_ITEM_ALPHA));
            bgColor.setColor(HOVER_ITEM_BG_COLOR);
            c.drawRect(hoverItemBounds, bgColor);
            hoverItem.draw(c);
        }
    }

    public void setListStart(int listStart) {
        this.listStart = listStart;
    }

    public void setListCount(int listCount) {
        this.listCount = listCount;
    }

    private BitmapDrawable createHoverBitmap(View tableCell) {
        hoverStateBounds = new Rect(tableCell.getLeft(), tableCell.getTop(), tableCell.getRight(), tableCell.getBottom());
        hoverItemBounds = new Rect(hoverStateBounds);

        // Bitmap.createBitmap throws if the item has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(hoverStateBounds.width(), hoverStateBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view draws in its own coordinates, so the bitmap holds the item without its list
        // offset.
        tableCell.draw(canvas);

        BitmapDrawable drawable = new BitmapDrawable(tableCell.getResources(), bitmap);
        drawable.setBounds(hoverItemBounds);

        return drawable;
    }

    public static interface ReorderListener {

        public void onReorder(int oldPos, int newPos);
    }

    public static interface DraggingListener {

        public void onDragStart();

        public void onDragStop();
    }
}
