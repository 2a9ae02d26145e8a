package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.util.AttributeSet;

import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;

/**
 * Implementations call storeDefaults before rules are applied, so that applyDefaults can revert.
 * The shown implementations ignore null rules.
 */
public interface CssViewImpl {
	
	/**
	 * Set CSS element data
	 */
	public void createCssElement(AttributeSet attrs);
	
	/**
	 * Get CSS element data
	 */
	public CSSElement getElement();
	
	public void setElement(CSSElement element);

	/**
	 * Apply rules for current CSS style into view
	 * @param cssRules
	 */
	public void applyCSSRules(CSSRules cssRules);


    /**
     * Set back default style (full stack of styles)
     */
    public void applyDefaults();



    /**
     * Store the view's current style as defaults before rules are applied
     */
    public void storeDefaults();

}
