/*
 * Serves as the common base for the flexible-UI list holders. It provides a tablet flag, a style
 * handler shared by all holders, click wiring, and the two hooks each holder must implement.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.FlexibleUiHandler;

public abstract class VerveViewHolder extends RecyclerView.ViewHolder {

    public static final boolean HANDLE_IMAGE_CROP = true;

    /**
     * Evaluated once when the class loads, not for each holder.
     */
    protected static final boolean IS_TABLET = VerveUtils.isTablet();

    /**
     * Static, so all holders share one handler, and it is assigned again from the application each
     * time a holder is constructed.
     */
    protected static FlexibleUiHandler handler;

    public VerveViewHolder(View v) {
        super(v);

        handler = VerveApplication.getInstance().getFlexibleUiHandler();

    }

    public void setOnClickListener(View.OnClickListener listener) {
        // Attaches the listener to the whole cell, or does nothing when the cell view is null.
        if (itemView != null) {
            itemView.setOnClickListener(listener);
        }
    }

    public abstract boolean isClickable();

    protected abstract void applyCss();

}
