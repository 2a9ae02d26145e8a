/*
 * Lets an object hand out its CSSElement.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public interface CssElementInfo {
    public CSSElement getCssElement();
}
