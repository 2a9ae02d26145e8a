/*
 * Immutable pair of horizontal and vertical spacing values, compared field by field.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public final class InterCellSpacing {

    private final int horizontal;
    private final int vertical;

    public InterCellSpacing(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public int getVertical() {
        return vertical;
    }

    /**
     * Equal only to another InterCellSpacing with the same horizontal and vertical values, and
     * null is never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (this == o) {
                return true;
            } else if (o instanceof InterCellSpacing) {
                InterCellSpacing otherSixe = (InterCellSpacing) o;

                if (horizontal != otherSixe.horizontal || vertical != otherSixe.vertical) {
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Prints in the form getSpacingFromString reads, so (4, 8) becomes '4px 8px'.
     */
    @Override
    public String toString() {
        return String.valueOf(horizontal) + "px " + String.valueOf(vertical) + "px";
    }
}
