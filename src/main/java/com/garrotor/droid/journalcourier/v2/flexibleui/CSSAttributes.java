/*
 * Defines string constants for the attribute keys layoutTemplate, contentType,
 * menuSelectedCategory and name.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public class CSSAttributes {
    public static final String LAYOUT_TEMPLATE = "layoutTemplate";
    public static final String CONTENT_TYPE = "contentType";
    public static final String MENU_SELECTED_CATEGORY = "menuSelectedCategory";
    public static final String NAME  = "name";
}
