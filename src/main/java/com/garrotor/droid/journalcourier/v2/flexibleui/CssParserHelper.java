/*
 * Parses CSS-like text such as '10px 20px', '1 2 3 4' or 'left top' into points, sizes, spacings,
 * paddings, origins, scale types and plain numbers. The pair, origin and padding parsers strip
 * 'px' and split on whitespace through getPxArray. They then choose a result by token count, with
 * getIntVal converting each token. No method throws on bad input: empty or malformed values are
 * logged and produce zeros or a default object.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.graphics.Point;
import android.widget.ImageView;

import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

public class CssParserHelper {

    /**
     * One value sets both x and y, and two set x then y, so '5px 10px' gives (5, 10). Any other
     * count gives (0, 0) without a warning.
     */
    public static Point getOffsetFromString(String value) {
        Point point;
        if (VerveUtils.isNullOrEmpty(value)) {
            point = new Point();
            Logger.logWarning("getOffsetFromString - value is null");
        } else {
            String[] arr = getPxArray(value);
            if (arr.length == 1) {
                int val = getIntVal(arr[0].trim());
                point = new Point(val, val);
            } else if (arr.length == 2) {
                point = new Point(getIntVal(arr[0].trim()), getIntVal(arr[1].trim()));
            } else {
                point = new Point();
            }
        }
        return point;
    }

    /**
     * Text with a decimal point is parsed as a float and truncated, so '12.7' gives 12.
     * Unparseable text, including an empty token, is logged and yields 0.
     */
    private static int getIntVal(String str) {
        int value = 0;
        try {
            if (str != null && str.contains(".")) {
                value = (int) Float.parseFloat(str);
            } else {
                value = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
            Logger.logWarning("Error converting String to Integer: " + str);
        }
        return value;
    }

    /**
     * Follows the same token rules as getOffsetFromString, so '100px' gives a 100 by 100 size.
     */
    public static Size getSizeFromString(String value) {
        Size size;
        if (VerveUtils.isNullOrEmpty(value)) {
            size = new Size(0, 0);
            Logger.logWarning("getSizeFromString - value is null !");
        } else {
            String[] arr = getPxArray(value);
            if (arr.length == 1) {
                int val = getIntVal(arr[0].trim());
                size = new Size(val, val);
            } else if (arr.length == 2) {
                size = new Size(getIntVal(arr[0].trim()), getIntVal(arr[1].trim()));
            } else {
                size = new Size(0, 0);
            }
        }
        return size;
    }

    /**
     * Follows the same token rules, so the output of InterCellSpacing.toString, such as '4px 8px',
     * parses back to an equal object.
     */
    public static InterCellSpacing getSpacingFromString(String value) {
        InterCellSpacing spacing;
        if (VerveUtils.isNullOrEmpty(value)) {
            spacing = new InterCellSpacing(0, 0);
            Logger.logWarning("getSpacingFromString - value is null !");
        } else {
            String[] arr = getPxArray(value);
            if (arr.length == 1) {
                int val = getIntVal(arr[0].trim());
                spacing = new InterCellSpacing(val, val);
            } else if (arr.length == 2) {
                spacing = new InterCellSpacing(getIntVal(arr[0].trim()), getIntVal(arr[1].trim()));
            } else {
                spacing = new InterCellSpacing(0, 0);
            }
        }
        return spacing;
    }

    /**
     * Needs exactly two words, horizontal then vertical, such as 'left top'. Unknown words map to
     * DEFAULT, and any other count gives a default origin.
     */
    public static LayoutOrigin getOriginFromString(String value) {
        LayoutOrigin origin;
        if (VerveUtils.isNullOrEmpty(value)) {
            Logger.logWarning("getOriginFromString - value is null !");
            origin = new LayoutOrigin();
        } else {
            String[] arr = getPxArray(value);
            if (arr.length == 2) {
                origin = new LayoutOrigin(LayoutOrigin.HorizontalOrigin.origin(arr[0].trim()),
                        LayoutOrigin.VerticalOrigin.origin(arr[1].trim()));
            } else {
                Logger.logWarning("getOriginFromString - not valid string for origin: " + value);
                origin = new LayoutOrigin();
            }
        }
        return origin;
    }

    /**
     * Matching is case-sensitive, and null or unknown names fall back to CENTER_CROP with a
     * warning.
     */
    public static ImageView.ScaleType getScaleTypeFromString(String value) {
        ImageView.ScaleType type;
        if ("scale-to-fill".equals(value)) {
            type = ImageView.ScaleType.FIT_XY;
        } else if ("scale-aspect-fit".equals(value)) {
            type = ImageView.ScaleType.FIT_CENTER;
        } else if ("scale-aspect-fill".equals(value)) {
            type = ImageView.ScaleType.CENTER_CROP;
        } else {
            Logger.logWarning("getScaleTypeFromString - invalid value: " + value);
            type = ImageView.ScaleType.CENTER_CROP;
        }

        return type;
    }

    /**
     * Removes every 'px' wherever it appears, then splits on runs of whitespace. Leading
     * whitespace produces an empty first token, which getIntVal turns into 0.
     */
    private static String[] getPxArray(String value) {
        String noPxString = value.replace("px", "");
        return noPxString.split("\\s+");
    }

    /**
     * Accepts one value for all sides, or four in the order top, right, bottom, left, so '1 2 3 4'
     * passes top 1, right 2, bottom 3, left 4. Two or three values give all zeros.
     */
    public static Padding getPaddingFromString(String value) {
        Padding padding;
        if (VerveUtils.isNullOrEmpty(value)) {
            padding = new Padding(0, 0, 0, 0);
            Logger.logWarning("getPaddingFromString - value is null !");
        } else {
            String[] arr = getPxArray(value);
            if (arr.length == 1) {
                int padding1 = getIntVal(arr[0]);
                padding = new Padding(padding1, padding1, padding1, padding1);
            } else if (arr.length == 4) {
                int top = getIntVal(arr[0]);
                int right = getIntVal(arr[1]);
                int bottom = getIntVal(arr[2]);
                int left = getIntVal(arr[3]);
                padding = new Padding(top, right, bottom, left);
            } else {
                Logger.logWarning("getPaddingFromString - value not valid: " + value);
                padding = new Padding(0, 0, 0, 0);
            }
        }
        return padding;
    }

    /**
     * Strips 'px' and keeps fractions, so '14.5px' gives 14.5, and failures return 0.
     */
    public static float getFontSize(String value) {
        float fontSize = 0;
        if (VerveUtils.isNullOrEmpty(value)) {
            Logger.logWarning("getFontSize: invalid value: " + value);
        } else {
            String noPxString = value.replace("px", "");
            try {
                fontSize = Float.parseFloat(noPxString);
            } catch (NumberFormatException e) {
                Logger.logWarning("getFontSize: invalid value: " + noPxString);
            }

        }
        return fontSize;
    }

    /**
     * Unlike getFontSize, this does not remove a 'px' suffix, so '2px' is logged and returns 0.
     */
    public static float getFloat(String value) {
        float retVal = 0;
        if (VerveUtils.isNullOrEmpty(value)) {
            Logger.logWarning("getFloat: invalid value: " + value);
        } else {
            try {
                retVal = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                Logger.logWarning("getFloat: invalid value: " + value);
            }

        }
        return retVal;
    }

    /**
     * Accepts integers only, so '3.0' is logged and returns 0.
     */
    public static int getInt(String value) {
        int retVal = 0;
        if (VerveUtils.isNullOrEmpty(value)) {
            Logger.logWarning("getInt: invalid value: " + value);
        } else {
            try {
                retVal = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.logWarning("getInt: invalid value: " + value);
            }

        }
        return retVal;
    }
}
