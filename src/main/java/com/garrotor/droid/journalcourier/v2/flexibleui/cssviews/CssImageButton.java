/*
 * An ImageButton that takes CSS image, scaling, tint and background-color rules through
 * CssViewHelper.applyImageButtonRules and can undo part of them. storeDefaults snapshots both the
 * image drawable and the background drawable, and applyDefaults writes both back. Calling
 * applyDefaults before any storeDefaults sets both to null.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;

/**
 * Template for Css extensions of Views. Loaded by inflater.
 */
public class CssImageButton extends ImageButton implements CssViewImpl {

	private CSSElement element;
	private Drawable defDrawable;
	/**
	 * Kept separately from defDrawable because rules may replace the image and also swap the
	 * background for a ColorDrawable.
	 */
	private Drawable defBackgroundDrawable;

	/**
	 * No attributes are read here, so element remains null until setElement.
	 */
	public CssImageButton(Context context) {
		super(context);
	}

	public CssImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		createCssElement(attrs);
	}

	public CssImageButton(Context context, AttributeSet attrs, int defStyle) {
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
		CssViewHelper.applyImageButtonRules(this, rules);
	}

	@Override
	public void applyDefaults() {
		setImageDrawable(defDrawable);
		// setBackground exists only from API 16, so older releases go through the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			setBackgroundDrawable(defBackgroundDrawable);
		} else {
			setBackground(defBackgroundDrawable);
		}
	}

	@Override
	public void storeDefaults() {
		defDrawable = getDrawable();
		defBackgroundDrawable = getBackground();
	}
}
