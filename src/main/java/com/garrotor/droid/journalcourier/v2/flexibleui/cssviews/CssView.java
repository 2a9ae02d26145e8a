/*
 * A plain View whose only CSS property is background color. storeDefaults keeps the background's
 * color only when that background is a ColorDrawable. applyDefaults reapplies that color, or falls
 * back to transparent when none was kept.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;

/**
 * Template for Css extensions of Views. Loaded by inflater.
 */
public class CssView extends View implements CssViewImpl {

	private CSSElement element;
	/**
	 * Boxed so that null can mean that no plain color was captured.
	 */
	private Integer defBackgroundColor;

	/**
	 * No attributes are read, so element is null until setElement.
	 */
	public CssView(Context context) {
		super(context);
	}

	public CssView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createCssElement(attrs);
	}

	public CssView(Context context, AttributeSet attrs, int defStyle) {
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
        // A missing rule set or background color leaves the view unchanged.
        if (rules == null) {
            return;
        }
		Integer color = rules.getBackgroundColor();
        if (color != null) {
		    setBackgroundColor(color);
        }
	}
	
	@Override
	public void applyDefaults() {
        // With no captured color, for example when the background was a bitmap or absent, the view
        // ends up transparent rather than getting its old drawable back.
        if (defBackgroundColor != null) {
            setBackgroundColor(defBackgroundColor);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
	}

	@Override
	public void storeDefaults() {
        Drawable background = getBackground();
        // Any other background type leaves defBackgroundColor unchanged, so a color stored by an
        // earlier call is kept.
        if (background instanceof ColorDrawable) {
            defBackgroundColor = ((ColorDrawable)background).getColor();
        }
	}
}
