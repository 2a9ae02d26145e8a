package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing between the cells of a grid: each cell gets half the horizontal spacing on its left and right and half the
 * vertical spacing above and below (the list's padding makes up for the outer halves).
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int xSpacing;
    private final int ySpacing;

    public GridItemDecoration(int xSpacing, int ySpacing) {
        this.xSpacing = xSpacing;
        this.ySpacing = ySpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(xSpacing, ySpacing, xSpacing, ySpacing);
    }
}
