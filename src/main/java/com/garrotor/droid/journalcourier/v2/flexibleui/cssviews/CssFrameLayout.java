/*
 * A FrameLayout that carries a CSS element built from its XML attributes and can be styled and
 * reset by the CSS system. applyCSSRules changes only the background color. storeDefaults captures
 * the current background drawable so that applyDefaults can put it back. Call storeDefaults before
 * applying rules; otherwise applyDefaults sets a null background and removes it.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;

/**
 * Template for Css extensions of Views. Loaded by inflater.
 */
public class CssFrameLayout extends FrameLayout implements CssViewImpl {

	private CSSElement element;
	private Drawable defDrawable;

	/**
	 * Created from code with no attributes, so element stays null until setElement is called.
	 */
	public CssFrameLayout(Context context) {
		super(context);
	}

	public CssFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		createCssElement(attrs);
	}

	public CssFrameLayout(Context context, AttributeSet attrs, int defStyle) {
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
		// A null rule set, or one without a background color, leaves the current background
		// untouched, including a color set by an earlier rule set.
		if (rules == null) {
			return;
		}
		Integer color = rules.getBackgroundColor();
		if (color != null) {
			setBackgroundColor(color);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void applyDefaults() {
		// Restores whatever drawable the last storeDefaults saw, which may be a drawable other
		// than a plain color.
		CssViewHelper.setBackgroundDrawable(this, defDrawable);
	}

	@Override
	public void storeDefaults() {
		defDrawable = getBackground();
	}
}
