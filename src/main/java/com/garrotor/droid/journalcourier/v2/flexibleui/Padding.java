/*
 * Holds four immutable side values, given in top, right, bottom, left order, with value equality
 * over all four sides and a px text form.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public class Padding {
    public final int top;
    public final int right;
    public final int bottom;
    public final int left;

    public Padding(int topPadding, int rightPadding, int bottomPadding, int leftPadding) {
        this.left = leftPadding;
        this.top = topPadding;
        this.right = rightPadding;
        this.bottom = bottomPadding;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object != null) {
            if (this == object) {
                sameSame = true;
            } else if (object instanceof Padding) {
                Padding paddings = (Padding) object;
                // Any Padding with the same four sides is equal, including a Margin.
                sameSame = left == paddings.left && top == paddings.top && right == paddings.right && bottom == paddings.bottom;
            }
        }
        return sameSame;
    }

    @Override
    public String toString() {
        // Prints left first: new Padding(1, 2, 3, 4) gives "4px 1px 2px 3px".
        return left + "px " + top + "px " + right + "px " + bottom + "px";
    }
}
