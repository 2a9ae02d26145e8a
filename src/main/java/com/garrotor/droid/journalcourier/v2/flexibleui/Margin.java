/*
 * Padding subtype for margins, taking sides in top, right, bottom, left order.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public class Margin extends Padding {

    public Margin(int topMargin, int rightMargin, int bottomMargin, int leftMargin) {
        super(topMargin, rightMargin, bottomMargin, leftMargin);
    }

}
