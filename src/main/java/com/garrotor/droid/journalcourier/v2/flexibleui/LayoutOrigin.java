/*
 * Holds a horizontal and a vertical anchor parsed from words such as 'left top'. It turns them
 * into Android Gravity flags or back into text. Each nested enum parses one word
 * case-insensitively, with DEFAULT for anything unrecognized. getOriginFromString builds instances
 * through the package-private constructors.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.view.Gravity;

public class LayoutOrigin {

    enum VerticalOrigin {
        TOP, CENTER, BOTTOM, DEFAULT;

        /**
         * Null or unknown text yields DEFAULT, since equalsIgnoreCase(null) is false.
         */
        public static VerticalOrigin origin(String originStr) {
            return TOP_STR.equalsIgnoreCase(originStr) ? TOP :
                    CENTER_STR.equalsIgnoreCase(originStr) ? CENTER :
                            BOTTOM_STR.equalsIgnoreCase(originStr) ? BOTTOM : DEFAULT;
        }
    }

    enum HorizontalOrigin {
        LEFT, CENTER, RIGHT, DEFAULT;

        public static HorizontalOrigin origin(String originStr) {
            return LEFT_STR.equalsIgnoreCase(originStr) ? LEFT :
                    CENTER_STR.equalsIgnoreCase(originStr) ? CENTER :
                            RIGHT_STR.equalsIgnoreCase(originStr) ? RIGHT : DEFAULT;
        }
    }

    /**
     * Keywords shared by both enum parsers and by toString, and 'center' is valid on either axis.
     */
    public static final String LEFT_STR = "left";
    public static final String RIGHT_STR = "right";
    public static final String TOP_STR = "top";
    public static final String BOTTOM_STR = "bottom";
    public static final String CENTER_STR = "center";

    /**
     * Both axes start at DEFAULT, which the no-argument constructor keeps.
     */
    HorizontalOrigin horizontalOrigin = HorizontalOrigin.DEFAULT;
    VerticalOrigin verticalOrigin = VerticalOrigin.DEFAULT;


    LayoutOrigin() {
    }

    LayoutOrigin(HorizontalOrigin horizontal, VerticalOrigin vertical) {
        horizontalOrigin = horizontal;
        verticalOrigin = vertical;
    }

    /**
     * The horizontal value sets the base and the vertical value is ORed in, so LEFT with TOP gives
     * Gravity.LEFT | Gravity.TOP. A DEFAULT horizontal starts from Gravity.CENTER, and a DEFAULT
     * vertical adds nothing.
     */
    public int getGravity() {
        int gravity = Gravity.CENTER;
        if (horizontalOrigin == HorizontalOrigin.LEFT) {
            gravity = Gravity.LEFT;
        } else if (horizontalOrigin == HorizontalOrigin.RIGHT) {
            gravity = Gravity.RIGHT;
        } else if (horizontalOrigin == HorizontalOrigin.CENTER) {
            gravity = Gravity.CENTER_HORIZONTAL;
        }

        if (verticalOrigin == VerticalOrigin.TOP) {
            gravity = gravity | Gravity.TOP;
        } else if (verticalOrigin == VerticalOrigin.BOTTOM) {
            gravity = gravity | Gravity.BOTTOM;
        } else if (verticalOrigin == VerticalOrigin.CENTER) {
            gravity = gravity | Gravity.CENTER_VERTICAL;
        }

        return gravity;
    }


    /**
     * DEFAULT on either axis prints as 'center', so an origin parsed from 'foo top' prints 'center
     * top'.
     */
    @Override
    public String toString() {
        String horizontalOriginStr = CENTER_STR;
        String verticalOriginStr = CENTER_STR;

        if (horizontalOrigin == HorizontalOrigin.LEFT) {
            horizontalOriginStr = LEFT_STR;
        } else if (horizontalOrigin == HorizontalOrigin.RIGHT) {
            horizontalOriginStr = RIGHT_STR;
        } else if (horizontalOrigin == HorizontalOrigin.CENTER) {
            horizontalOriginStr = CENTER_STR;
        }

        if (verticalOrigin == VerticalOrigin.TOP) {
            verticalOriginStr = TOP_STR;
        } else if (verticalOrigin == VerticalOrigin.BOTTOM) {
            verticalOriginStr = BOTTOM_STR;
        } else if (verticalOrigin == VerticalOrigin.CENTER) {
            verticalOriginStr = CENTER_STR;
        }

        return String.format("%s %s", horizontalOriginStr, verticalOriginStr);
    }
}
