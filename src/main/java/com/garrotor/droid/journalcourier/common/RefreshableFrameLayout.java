/*
 * Adds pull-to-refresh behaviour to a FrameLayout by watching every touch event before passing it
 * on to the children. A horizontal bar is placed above the other children: an empty view on each
 * side with a progress bar in the middle. The width of the progress bar is set by layout weights
 * that grow with the pull distance. A long enough pull fixes the weight at 1, makes the bar
 * indeterminate and calls the listener. After onRefreshComplete, and at least
 * MIN_REFRESH_ANIMATION_DURATION ms after the refresh began, the bar collapses again.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.Date;

/**
 * A FrameLayout with pull-to-refresh support. A progress bar at the top grows
 * from the center while the user pulls down and becomes indeterminate while
 * refreshing.
 */
public class RefreshableFrameLayout extends FrameLayout {

    /**
     * Called on the UI thread from dispatchTouchEvent, right after the layout enters the
     * refreshing state.
     */
    public static interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * Shortest time in ms that the indeterminate bar stays visible, even when the refresh finishes
     * sooner.
     */
    private static final int MIN_REFRESH_ANIMATION_DURATION = 800;

    /**
     * Length in ms of the animation that shrinks the bar back to zero width after an incomplete
     * pull.
     */
    private static final int RESET_ANIMATION_DURATION = 200;

    /**
     * Child whose scroll position decides whether a pull may start. When null, a pull is allowed
     * anywhere.
     */
    private View scrollableView;

    private View left;
    private View right;

    private ProgressBar progress;

    private OnRefreshListener onRefreshListener;

    /**
     * Sentinel far below any real touch point. With it, a move that arrives without a recorded
     * DOWN gives a negative pull, which is clamped to weight 0.
     */
    private double startY = 100000;

    private boolean isRefreshing = false;
    /**
     * Wall-clock ms at which the refresh started, so onRefreshComplete can work out how long the
     * bar has been showing.
     */
    private long refreshStart = 0;

    /**
     * Pixels covered by an overlay at the top. This value is used as the progress bar's top
     * padding, as the expected top of the first list row, and is subtracted from the pull length.
     */
    private int viewTopOffset = 0;

    private boolean isPullToRefreshEnabled = true;

    /*
     * @see android.view.View#View(Context)
     */
    public RefreshableFrameLayout(final android.content.Context context) {
        super(context);
        init(context);
    }

    /*
     * @see android.view.View#View(Context, AttributeSet)
     */
    public RefreshableFrameLayout(final android.content.Context context, final android.util.AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /*
     * @see android.view.View#View(Context, AttributeSet, int)
     */
    public RefreshableFrameLayout(final android.content.Context context, final android.util.AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the top bar. The side views start at weight 0.5 each and the progress bar at 0, so
     * the bar is hidden until a pull begins.
     */
    private void init(final Context context) {
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.TOP);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setWeightSum(1);
        // This goes through the overridden addView with index -1 while the layout is still empty.
        // That becomes count - 1 = -1, which appends the bar.
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        left = new View(context);
        top.addView(left, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));

        progress = new ProgressBar(context, null, R.attr.refreshBarStyle);
        progress.setProgress(100);
        progress.setIndeterminate(false);
        top.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0f));

        right = new View(context);
        top.addView(right, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));
    }

    /**
     * @see android.widget.FrameLayout#addView(android.view.View, int,
     * android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(final View child, int index, final ViewGroup.LayoutParams params) {
        int count = getChildCount();
        // Inserts every later child just before the last child, so the refresh bar stays last and
        // is drawn above content added in XML or in code. Example: with children [bar], appending
        // a list gives [list, bar].
        super.addView(child, index < 0 || index == count ? count - 1 : index, params);
    }

    /**
     * Register a callback to be invoked when the user pulls far enough to
     * trigger a refresh.
     *
     * @param listener OnRefreshListener
     */
    public void setOnRefreshListener(final OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * @param view Any View which can be part of this layout, normally a ListView or ScrollView.
     */
    public void setScrollableView(View view) {
        scrollableView = view;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    /**
     * Shows the bar at full width and indeterminate. Calling it again while refreshing does
     * nothing, so refreshStart keeps the time of the first call.
     */
    public void setRefreshing() {
        if (!isRefreshing()) {
            isRefreshing = true;
            refreshStart = new Date().getTime();
            setCenterWeight(1.0f);
        }
    }

    public void onRefreshComplete() {
        if (isRefreshing()) {
            long refreshDuration = new Date().getTime() - refreshStart;
            // Example: a refresh finishing after 300 ms is delayed by another 500 ms; one taking
            // 1000 ms gets a delay of 0.
            long delay = refreshDuration < MIN_REFRESH_ANIMATION_DURATION ? MIN_REFRESH_ANIMATION_DURATION - refreshDuration : 0;

            // The state is cleared inside the posted runnable, so isRefreshing() stays true until
            // the bar actually collapses.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    isRefreshing = false;
                    refreshStart = 0;

                    setCenterWeight(0.0f);
                }
            }, delay);
        }
    }

    public boolean isPullToRefreshEnabled() {
        return isPullToRefreshEnabled;
    }

    public void setPullToRefreshEnabled(boolean isEnabled) {
        this.isPullToRefreshEnabled = isEnabled;
    }

    /**
     * Pull-to-refresh is allowed when the feature is on and the scrollable view is at its top. It
     * is also allowed when there is no scrollable view, when that view is not visible, or when it
     * is neither an AbsListView nor a ScrollView.
     */
    private boolean isPullToRefreshAllowed() {
        boolean isAllowed = true;

        if (!isPullToRefreshEnabled) {
            isAllowed = false;
        }
        else if (scrollableView == null || scrollableView.getVisibility() == View.VISIBLE) {
            if (scrollableView != null && scrollableView instanceof AbsListView) {
                AbsListView list = (AbsListView) scrollableView;

                // If the list is not a the top, then don't handle the touch
                int index = list.getFirstVisiblePosition();
                View v = list.getChildAt(index);
                int top = (v == null) ? 0 : v.getTop();

                // A list counts as at the top only when position 0 is first and its row sits
                // exactly at viewTopOffset. A partly scrolled first row blocks the pull.
                if (index != 0 || top != viewTopOffset) {
                    isAllowed = false;
                }
            }
            else if (scrollableView != null && scrollableView instanceof ScrollView && scrollableView.getScrollY() != 0) {

                isAllowed = false;
            }
        }

        return isAllowed;
    }

    /**
     * Tracks the pull gesture, updates the progress bar and starts a refresh
     * once the pull is long enough. The event is always passed on to the children.
     *
     * @see android.view.View#dispatchTouchEvent(MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (isPullToRefreshAllowed()) {
            // Only ACTION_DOWN, ACTION_UP, ACTION_CANCEL and ACTION_MOVE matter. Pointer events
            // for extra fingers fall through to default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // When the finger lifts, an unfinished pull shrinks away with an animation. An
                    // active refresh keeps its bar.
                    startY = 100000;
                    if (!isRefreshing()) {
                        resetCenterWeight();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isRefreshing()) {
                        // The pull needed for a refresh is half of the height left below the
                        // offset. Example: a height of 1000 and an offset of 100 give 450 px, and
                        // a 225 px drag sets the weight to 0.5.
                        int pullLength = (getHeight() - viewTopOffset) / 2;

                        if (pullLength == 0) {
                            // Height not known yet, fall back to a fixed pull length
                            pullLength = VerveUtils.pixFromDip(120, getContext());

                            Logger.logWarning(
                                    "Indeterminate height of RefreshableFrameLayout (pullLength set to 120dip).");
                        }

                        // An upward drag gives a negative distance, which setCenterWeight clamps
                        // to 0.
                        if (event.getY() - startY <= pullLength) {
                            float weight = (float) ((event.getY() - startY) / pullLength);
                            setCenterWeight(weight);
                        }
                        else {
                            // The start point is reset so the rest of this gesture cannot count as
                            // a second pull. setRefreshing runs before the listener, so the
                            // listener already sees isRefreshing() as true.
                            startY = 100000;
                            setRefreshing();
                            if (onRefreshListener != null) {
                                onRefreshListener.onRefresh();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            // When scrolling moves the content away from its top in mid-pull, any partial bar is
            // dropped.
            startY = 100000;
            if (!isRefreshing()) {
                resetCenterWeight();
            }
        }

        super.dispatchTouchEvent(event);

        // The event is always reported as handled, whatever the children returned, so this layout
        // keeps getting the rest of the gesture.
        return true;
    }

    /**
     * Clamps the weight to [0, 1] and splits the leftover equally between the side views, so the
     * three weights always add up to the weightSum of 1. Example: 0.4 gives 0.3 / 0.4 / 0.3.
     */
    private void setCenterWeight(float weight) {
        if (weight < 0) {
            weight = 0;
        }
        if (weight > 1) {
            weight = 1;
        }

        // Find the weight of the item in question
        float progress_weight = ((android.widget.LinearLayout.LayoutParams) progress.getLayoutParams()).weight;

        // Skips the relayout when the weight has not changed, since each setLayoutParams asks for
        // a new layout.
        if (progress_weight != weight) {
            // Update the Left weight
            android.widget.LinearLayout.LayoutParams left_params = (android.widget.LinearLayout.LayoutParams) left
                    .getLayoutParams();
            left_params.weight = (1.0f - weight) / 2;
            left.setLayoutParams(left_params);

            // Update the Progress weight
            android.widget.LinearLayout.LayoutParams progress_params = (android.widget.LinearLayout.LayoutParams) progress
                    .getLayoutParams();
            progress_params.weight = weight;
            progress.setLayoutParams(progress_params);

            // Update the right weight
            android.widget.LinearLayout.LayoutParams right_params = (android.widget.LinearLayout.LayoutParams) right
                    .getLayoutParams();
            right_params.weight = (1.0f - weight) / 2;
            right.setLayoutParams(right_params);

            // Only a full-width bar spins. Any partial weight shows a determinate bar.
            progress.setIndeterminate(weight == 1.0f);
            progress.postInvalidate();
        }
    }

    /**
     * Animates the bar from its current weight down to 0. Nothing starts if the bar is already
     * hidden or if this view already has an animation attached, which prevents stacked resets
     * during quick taps.
     */
    private void resetCenterWeight() {
        float progress_weight = ((android.widget.LinearLayout.LayoutParams) progress.getLayoutParams()).weight;

        if (progress_weight != 0 && getAnimation() == null) {
            CenterWeightAnimation animation = new CenterWeightAnimation(progress_weight, 0);
            animation.setDuration(RESET_ANIMATION_DURATION);
            startAnimation(animation);
        }
    }

    /**
     * Call this when an overlay covers the top of the layout. The pull check and pull length
     * depend on the same value.
     */
    public void setViewTopOffset(int offset) {
        progress
                .setPadding(progress.getPaddingLeft(), offset, progress.getPaddingRight(), progress.getPaddingBottom());

        viewTopOffset = offset;
    }

    /**
     * Each frame passes the interpolated weight through setCenterWeight, so clamping and the
     * indeterminate switch apply during the animation as well.
     */
    private class CenterWeightAnimation extends Animation {

        private final float startWeight;
        private final float deltaWeight;

        public CenterWeightAnimation(float startWeight, float endWeight) {
            this.startWeight = startWeight;
            this.deltaWeight = endWeight - startWeight;
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            setCenterWeight(startWeight + interpolatedTime * deltaWeight);
        }


        /**
         * Reports true because each frame changes the layout weights and so the bar's bounds.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
