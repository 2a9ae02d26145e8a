/*
 * Callback that receives the RecyclerView holder whose drag should begin.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder holder);
}
