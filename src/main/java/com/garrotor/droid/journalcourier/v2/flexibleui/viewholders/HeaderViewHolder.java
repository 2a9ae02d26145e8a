/*
 * Holds a section header row that RecyclerView never recycles, that reports itself as not
 * clickable and that applies no CSS.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;

/**
 * Holder to display section header
 */

public class HeaderViewHolder extends VerveViewHolder {

    public HeaderViewHolder(View itemView) {
        super(itemView);
        setIsRecyclable(false);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    protected void applyCss() {
    }
}
