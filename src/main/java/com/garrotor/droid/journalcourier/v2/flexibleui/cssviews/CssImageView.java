/*
 * An ImageView whose CSS rules (scale type, image looked up by resource name, tint) are applied by
 * CssViewHelper.applyImageViewRules. storeDefaults keeps the current image drawable so that
 * applyDefaults can restore it.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;

/**
 * Template for Css extensions of Views. Loaded by inflater.
 */
public class CssImageView extends ImageView implements CssViewImpl {

	private CSSElement element;
	/**
	 * Only the image is recorded, so a scale type or color filter set by rules is not undone by
	 * applyDefaults.
	 */
	private Drawable defDrawable;

	/**
	 * No attributes here, so element remains null until setElement.
	 */
	public CssImageView(Context context) {
		super(context);
	}

	public CssImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createCssElement(attrs);
	}

	public CssImageView(Context context, AttributeSet attrs, int defStyle) {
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
		CssViewHelper.applyImageViewRules(this, rules);
	}

	@Override
	public void applyDefaults() {
		// If storeDefaults never ran, this clears the image.
		setImageDrawable(defDrawable);
	}

	@Override
	public void storeDefaults() {
		defDrawable = getDrawable();
	}
}
