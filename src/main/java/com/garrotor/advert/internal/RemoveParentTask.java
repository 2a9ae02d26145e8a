/*
 * Detaches the given view from its current parent when run, so the view can be added somewhere
 * else.
 */
package com.garrotor.advert.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A runnable which detaches a view from its parent
 */
public class RemoveParentTask implements Runnable {

    private final View view;

    public RemoveParentTask(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        ViewParent oldParent = view.getParent();
        // Nothing happens when the view has no parent or its parent is not a ViewGroup.
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(view);
        }
    }
}
