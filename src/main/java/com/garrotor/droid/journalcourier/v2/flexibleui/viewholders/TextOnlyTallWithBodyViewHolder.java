/*
 * Adds save, unsave and share buttons to the text-only cell with a body. initTall binds the title,
 * date, body and badge through the inherited text-with-body init. It then wires the buttons with
 * PatternViewHolderHelper for the given display block and activity.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewHolderHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.PatternViewsHandler;

/**
 * ViewHolder to display news in text only with body and with save/share actions in a flexible layout
 */

public class TextOnlyTallWithBodyViewHolder extends TextOnlyWithBodyViewHolder {

    private View save;
    private View unSave;
    private View share;

    public TextOnlyTallWithBodyViewHolder(View itemView) {
        super(itemView);

        save = itemView.findViewById(R.id.btn_save);
        unSave = itemView.findViewById(R.id.btn_unsave);
        share = itemView.findViewById(R.id.btn_share);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * initTall has its own name and does not override init. Callers must use initTall to wire the
     * actions, because the inherited init leaves the buttons untouched.
     */
    public void initTall(ContentItem item ,DisplayBlock displayBlock, PatternViewsHandler.CellSpecs cellSpecs, boolean showNewsPubDate,
                     VerveFragmentActivity activity) {
        super.init(item, cellSpecs, showNewsPubDate);
        PatternViewHolderHelper.initViewActions(item, displayBlock, save, unSave, share, activity);
    }
}
