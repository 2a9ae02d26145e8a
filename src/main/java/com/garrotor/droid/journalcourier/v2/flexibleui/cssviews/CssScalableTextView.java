/*
 * A ShrinkableTextView that receives the same CSS text rules as CssTextView (color, size,
 * underline, font and style) via CssViewHelper.applyTextViewRules. storeDefaults snapshots the
 * text color, size, paint flags and typeface, and applyDefaults writes all four back, so the view
 * can be restyled and then reset.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.garrotor.droid.journalcourier.common.ShrinkableTextView;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;

/**
 * Template for Css extensions of Views.
 *
 * Loaded by inflater.
 */
public class CssScalableTextView extends ShrinkableTextView implements CssViewImpl {

	private CSSElement element;
	private int color;
	/**
	 * Held in pixels as returned by getTextSize, which is why applyDefaults restores it with
	 * COMPLEX_UNIT_PX while rules set sizes in dips.
	 */
	private float textSize;
	private int paintFlags;
	private Typeface typeface;

	/**
	 * No attributes here, so element stays null until setElement.
	 */
	public CssScalableTextView(Context context) {
		super(context);
	}

	public CssScalableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createCssElement(attrs);
	}

	public CssScalableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createCssElement(attrs);
	}

	public void createCssElement(AttributeSet attrs) {
		element = CssViewHelper.createCssElement(getContext(), attrs);
	}

	public CSSElement getElement() {
		return element;
	}

	public void setElement(CSSElement element) {
		this.element = element;
	}

	@Override
	public void applyCSSRules(CSSRules rules) {
		CssViewHelper.applyTextViewRules(this, rules);
	}
	
	@Override
	public void applyDefaults() {
		// Before any storeDefaults the fields hold Java defaults, so this would set color 0, size
		// 0, no paint flags and a null typeface.
		setTextColor(color);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setPaintFlags(paintFlags);
		setTypeface(typeface);
	}

	@Override
	public void storeDefaults() {
		color = getCurrentTextColor();
		textSize = getTextSize();
		paintFlags = getPaintFlags();
		typeface = getTypeface();
	}
}
