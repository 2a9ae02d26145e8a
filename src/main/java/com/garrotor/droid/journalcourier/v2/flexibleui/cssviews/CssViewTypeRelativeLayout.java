/*
 * Applies CSS rule padding and margin to a RelativeLayout subclass, on top of whatever the parent
 * class already applies. Each of the four sides is passed through VerveUtils.pixFromDip with the
 * view's context first. Padding is set on the view itself, while margin goes into the layout
 * params its parent container assigned.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.Padding;

public class CssViewTypeRelativeLayout extends CssRelativeLayout {

	public CssViewTypeRelativeLayout(Context context) {
		super(context);
	}

	public CssViewTypeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CssViewTypeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void applyCSSRules(CSSRules rules) {
		// The parent class applies its rules first; with null rules nothing else happens here.
		super.applyCSSRules(rules);
		if (rules != null) {
			Padding padding = rules.getPadding();
			if (padding != null) {
				int l = VerveUtils.pixFromDip(padding.left, getContext());
				int t = VerveUtils.pixFromDip(padding.top, getContext());
				int r = VerveUtils.pixFromDip(padding.right, getContext());
				int b = VerveUtils.pixFromDip(padding.bottom, getContext());
				setPadding(l, t, r, b);
			}
			Padding margin = rules.getMargin();
			if (margin != null) {
				int l = VerveUtils.pixFromDip(margin.left, getContext());
				int t = VerveUtils.pixFromDip(margin.top, getContext());
				int r = VerveUtils.pixFromDip(margin.right, getContext());
				int b = VerveUtils.pixFromDip(margin.bottom, getContext());
				// Margins live in the layout params, so only FrameLayout or RelativeLayout params
				// are changed; null params (view not yet in a parent) or any other type leave the
				// margin unapplied.
				ViewGroup.LayoutParams params = getLayoutParams();
				if (params instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams frameParams;
					frameParams = (FrameLayout.LayoutParams)params;
					frameParams.setMargins(l, t, r, b);
					// Setting the params back makes the view request a new layout so the changed
					// margins take effect.
					setLayoutParams(frameParams);
				}
				else if (params instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams relativeParams;
					relativeParams = (RelativeLayout.LayoutParams)params;
					relativeParams.setMargins(l, t, r, b);
					setLayoutParams(relativeParams);
				}
			}
		}
	}
}
