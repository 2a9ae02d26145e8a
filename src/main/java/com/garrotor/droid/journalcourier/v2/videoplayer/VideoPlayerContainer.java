/*
 * Lets an optional handler see each touch event before normal dispatch; when the handler returns
 * true the event is consumed and the children never receive it.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Gives a click handler the first chance to consume touch events before
 * they are dispatched to the child views.
 */
class VideoPlayerContainer extends RelativeLayout {

    private VideoPlayerContainerClickHandler clickHandler;

    public VideoPlayerContainer(Context context) {
        super(context);
    }

    public VideoPlayerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setClickHandler(VideoPlayerContainerClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no handler, or when the handler returns false, the event follows the standard
        // RelativeLayout dispatch.
        if (clickHandler != null && clickHandler.dispatchTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    interface VideoPlayerContainerClickHandler {
        /**
         * Return true to consume the event and stop it from reaching the child views.
         */
        boolean dispatchTouchEvent(MotionEvent ev);
    }
}
