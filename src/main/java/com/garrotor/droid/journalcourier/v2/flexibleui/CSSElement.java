/*
 * Models a styled element as a kind string plus a set of CSS class names, and the private
 * constructor makes the two factory methods the only way to build one. Equality and hashing use
 * both the class set and the kind. Two elements with the same kind and the same classes therefore
 * compare equal whatever order the classes were given in.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CSSElement {

    private Set<String> cssClasses;
    private String cssKind;

    private CSSElement() {}

    public static CSSElement createWithClass(String kind, String cssClass) {
        CSSElement element = new CSSElement();
        element.cssClasses = new HashSet<>();
        element.cssClasses.add(cssClass);
        element.cssKind = kind;
        return element;
    }

    public static CSSElement createWithClassesToParse(String kind, String cssClasses) {
        CSSElement element = new CSSElement();
        // For a null or empty string the class set stays null, so getClasses then returns null
        // rather than an empty set.
        if (!TextUtils.isEmpty(cssClasses)) {
            // A string with spaces is split on single spaces, so "title bold" becomes the set
            // {title, bold}, and a repeated class name collapses to one entry.
            if (cssClasses.contains(" ")) {
                element.cssClasses = new HashSet<>(Arrays.asList(TextUtils.split(cssClasses, " ")));
            } else {
                element.cssClasses = new HashSet<>();
                element.cssClasses.add(cssClasses);
            }
        }
        element.cssKind = kind;
        return element;
    }

    public Set<String> getClasses() {
        return cssClasses;
    }

    public String getKind() {
        return cssKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CSSElement)) return false;

        CSSElement element = (CSSElement) o;

        // Two null class sets count as equal, and the same holds for two null kinds.
        return !(cssClasses != null
                ? !cssClasses.equals(element.cssClasses) : element.cssClasses != null)
                &&
                !(cssKind != null ? !cssKind.equals(element.cssKind) : element.cssKind != null);

    }

    @Override
    public int hashCode() {
        int result = cssClasses != null ? cssClasses.hashCode() : 0;
        result = 31 * result + (cssKind != null ? cssKind.hashCode() : 0);
        return result;
    }

    public enum CSSKind {
        VIEW,
        BUTTON,
        SCREEN,
        LABEL,
        IMAGEVIEW,
        A;

        public String getName() {
            // Lower-casing with Locale.ROOT keeps the result independent of the device locale, so
            // IMAGEVIEW always gives "imageview".
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
