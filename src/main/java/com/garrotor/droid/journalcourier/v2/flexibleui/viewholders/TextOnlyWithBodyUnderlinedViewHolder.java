/*
 * Adds an underline view to the text-only cell with a body, styled after the parent's text and
 * body rules.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.viewholders;

import android.view.View;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssView;

/**
 * ViewHolder to display news in text only with body layout with underline in a flexible layout
 */

public class TextOnlyWithBodyUnderlinedViewHolder extends TextOnlyWithBodyViewHolder {

    private CssView underineLine;

    public TextOnlyWithBodyUnderlinedViewHolder(View itemView) {
        super(itemView);
        underineLine = (CssView) itemView.findViewById(R.id.underineLine);
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    protected void applyCss() {
        super.applyCss();
        // The underline styling uses the flexible UI handler taken from the application instance,
        // not the inherited handler field.
        VerveApplication.getInstance().getFlexibleUiHandler().applyUnderline(viewTypeParent, underineLine);
    }
}
