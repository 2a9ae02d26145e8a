/*
 * A VideoWebView that applies VerveUtils.handleLollipopWebViewChanges in every constructor. When
 * clickable, it asks for focus on touch-down if it lacks focus. Only the Activity constructor is
 * public.
 */
package com.garrotor.droid.journalcourier.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garrotor.droid.journalcourier.v2.VerveUtils;

import si.garratia.inuit.android.ui.webvideo.VideoWebView;

public class CustomWebView extends VideoWebView {

    public CustomWebView(Activity activity) {
    	super(activity);
        VerveUtils.handleLollipopWebViewChanges(this);
    }

    private CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        VerveUtils.handleLollipopWebViewChanges(this);
	}

	private CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        VerveUtils.handleLollipopWebViewChanges(this);
	}


    /**
     * Requests focus on touch down if the view doesn't have it yet
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The superclass handles the event first and its result is returned unchanged. The focus
    	// request only adds to that handling.
    	boolean ret = super.onTouchEvent(event);

    	if (isClickable()) {
	    	// if no focus then request for it
	    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		if (!hasFocus()) {
			        requestFocus();
                }
	    	}
    	}

    	return ret;
    }

    
}
