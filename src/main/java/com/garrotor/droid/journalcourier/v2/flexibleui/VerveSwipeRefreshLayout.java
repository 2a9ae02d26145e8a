/*
 * Swipe-to-refresh layout that lets a pull start only when an attached grid RecyclerView is at its
 * very top.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class VerveSwipeRefreshLayout extends SwipeRefreshLayout {
    private RecyclerView recyclerw;
    
    public VerveSwipeRefreshLayout(Context context) {
        super(context);
    }

    public VerveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerw) {
        this.recyclerw = recyclerw;
        this.recyclerw.setNestedScrollingEnabled(false);
    }

    @Override
    public boolean canChildScrollUp() {
        // Without a list or layout manager, the default check applies.
        if (recyclerw == null || recyclerw.getLayoutManager() == null) {
            return super.canChildScrollUp();
        }
        
        // The list counts as scrolled when its first fully visible item is past position 0, or
        // when its first child's top lies above the top padding. An empty list never blocks
        // refresh, and a manager other than GridLayoutManager fails the cast.
        return recyclerw.getChildCount() > 0 && 
                (((GridLayoutManager) recyclerw.getLayoutManager()).findFirstCompletelyVisibleItemPosition() > 0 || 
                        recyclerw.getChildAt(0).getTop() < recyclerw.getPaddingTop());
    }
}
