/*
 * Row specs for a header row, built by copying the six layout fields of existing row specs and
 * adding a flag that defaults to false.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public class LayoutHeaderRowSpecs extends LayoutRowSpecs {
    public boolean alwaysDrawHeader;

    public LayoutHeaderRowSpecs(LayoutRowSpecs rowSpecs) {
       super();
        this.numberOfColumns = rowSpecs.numberOfColumns;
        this.aspectRatio = rowSpecs.aspectRatio;
        this.cellHeight = rowSpecs.cellHeight;
        this.cellType = rowSpecs.cellType;
        this.ratioWidth = rowSpecs.ratioWidth;
        this.ratioHeight = rowSpecs.ratioHeight;
    }
}
