/*
 * Regular-expression strings for a CSS-like stylesheet parser, matching selector-plus-body
 * entries, name-colon-value rules, single selectors, @media headers and their min or max width and
 * height conditions.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public class Patterns {

    public static final String ENTRIES_PATTERN = "([^{]+)[{]([^}]+)[}]";
    public static final String RULES_PATTERN = "\\s*([^:{}]+)\\s*[:]\\s*([^;{}]+)\\s*[;{}]\\s*";
    public static final String SELECTOR_PATTERN = "[.:]?[\\w-*]+(?:\\[[^\\]]+\\])?";
    public static final String MEDIA_PATTERN = "@media ([^{]*)[{]";
    public static final String MEDIA_PROPERTIES_PATTERN = "(min-width|max-width|min-height|max-height):\\s*([^)]+)";

}
