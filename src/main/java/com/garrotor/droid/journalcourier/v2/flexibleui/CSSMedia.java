/*
 * Holds the width and height bounds of a CSS media query, which mediaFromString parses from text
 * with a regex matching min-width, max-width, min-height and max-height clauses. Unset minimums
 * stay 0 and unset maximums stay Integer.MAX_VALUE, so a fresh instance sets no limit. toString
 * rebuilds a query from only the bounds that differ from those defaults. equals compares the
 * stored numbers and the orientation.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSMedia {
    private static final String MIN_WIDTH = "min-width";
    private static final String MAX_WIDTH = "max-width";
    private static final String MIN_HEIGHT = "min-height";
    private static final String MAX_HEIGHT = "max-height";

    enum MediaOrientation {
        PORTRAIT, LANDSCAPE, ANY
    }

    private int minWidth;
    /**
     * Integer.MAX_VALUE marks "no upper bound", and toString treats it that way by leaving the
     * clause out.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int minHeight;
    private int maxHeight = Integer.MAX_VALUE;
    /**
     * ANY means no orientation condition, and toString omits the orientation clause in that case.
     */
    private MediaOrientation orientation = MediaOrientation.ANY;

    private CSSMedia() {
    }

    public static CSSMedia mediaFromString(Context ctx, String string) {
        CSSMedia media = new CSSMedia();
        // The value group runs up to the next ")", so "(min-width: 320px)" yields "min-width" and
        // "320px". Matching ignores case, which is why the property comparisons below use
        // equalsIgnoreCase.
        Pattern pattern = Pattern.compile("(min-width|max-width|min-height|max-height):\\s*([^)]+)", Pattern
                .CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(string);

        while (matcher.find()) {
            if (matcher.groupCount() == 2) {
                String propertyName = CSSUIParser.removeWhiteSpaces(matcher.group(1));
                String value = CSSUIParser.removeWhiteSpaces(matcher.group(2));

                // This skips a clause whose value is only whitespace, such as "min-width:  )",
                // which is empty once its spaces are removed.
                if (TextUtils.isEmpty(propertyName) || TextUtils.isEmpty(value)) {
                    continue;
                }

                if (MIN_WIDTH.equalsIgnoreCase(propertyName)) {
                    // The "px" suffix is stripped before CssParserHelper.getInt reads the number.
                    // The result is then passed through VerveUtils.pixFromDip with the context, so
                    // the stored bound is whatever that call returns, not the raw CSS number.
                    media.minWidth = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), ctx);
                } else if (MAX_WIDTH.equalsIgnoreCase(propertyName)) {
                    media.maxWidth = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), ctx);
                } else if (MIN_HEIGHT.equalsIgnoreCase(propertyName)) {
                    media.minHeight = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), ctx);
                } else if (MAX_HEIGHT.equalsIgnoreCase(propertyName)) {
                    media.maxHeight = VerveUtils.pixFromDip(CssParserHelper.getInt(value.replace("px", "")), ctx);
                }
            }
        }

        return media;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // " and" is appended with no trailing space, so minWidth 320 with maxWidth 600 prints
        // "(min-width: 320px) and(max-width: 600px)".
        if (minWidth > 0) {
            if (builder.length() > 0) {
                builder.append(" and");
            }
            builder.append(String.format("(%s: %dpx)", MIN_WIDTH, minWidth));
        }

        if (minHeight > 0) {
            if (builder.length() > 0) {
                builder.append(" and");
            }
            builder.append(String.format("(%s: %dpx)", MIN_HEIGHT, minHeight));
        }

        if (maxWidth < Integer.MAX_VALUE) {
            if (builder.length() > 0) {
                builder.append(" and");
            }
            builder.append(String.format("(%s: %dpx)", MAX_WIDTH, maxWidth));
        }

        if (maxHeight < Integer.MAX_VALUE) {
            if (builder.length() > 0) {
                builder.append(" and");
            }
            builder.append(String.format("(%s: %dpx)", MAX_HEIGHT, maxHeight));
        }

        if (orientation != MediaOrientation.ANY) {
            if (builder.length() > 0) {
                builder.append(" and");
            }
            builder.append(String.format("orientation: %s",
                    orientation == MediaOrientation.LANDSCAPE ? "landscape" : "portrait"));
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CSSMedia)) {
            return false;
        }

        CSSMedia media = (CSSMedia) obj;
        // All five fields must match, so a media built from an empty string equals any other media
        // left at the defaults.
        return minWidth == media.minWidth &&
                minHeight == media.minHeight &&
                maxWidth == media.maxWidth &&
                maxHeight == media.maxHeight &&
                orientation == media.orientation;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public MediaOrientation getOrientation() {
        return orientation;
    }

    @Override
    public int hashCode() {
        // The shifted sums can overflow and wrap silently, and orientation is not included. Equal
        // objects still get equal hashes, because equals requires the four summed fields to match.
        return (minWidth << 16) + (minHeight << 12) + (maxWidth << 4) + maxHeight;
    }
}
