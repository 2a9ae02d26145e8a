/*
 * Holds one display row of a list as its cell items, its RowType, and the adapter position of the
 * row's first cell, along with optional cell and image sizes that default to 0. getCellAt and
 * getCellPosAt map a slot in the row to its item and to its overall position. Both return a marker
 * value (null or -1) for slots at or past the cell count.
 */
package com.garrotor.droid.journalcourier.common;

import java.util.List;

public class RowItem<T> {

    public enum RowType {
        ROW_WITH_FEATURE_CELL,
        ROW_WITH_1_CELL,
        ROW_WITH_2_CELLS,
        ROW_WITH_3_CELLS,
        ROW_WITH_4_CELLS,
        ROW_WITH_LOADING_CELL,
        ROW_WITH_NO_ITEM_CELL
    }


    private int firstCellPos;
    private int cellWidth;
    private int cellHeight;
    private int imgWidth;
    private int imgHeight;
    private List<T> cells;
    private RowType rowType;

    public RowItem(final RowType type, final List<T> cells, final int firstCellPos) {
        this(type, cells, firstCellPos, 0, 0, 0, 0);
    }

    public RowItem(final RowType type, final List<T> cells, final int firstCellPos, final int width,
                   final int height, final int imgWidth, final int imgHeight) {
        this.rowType = type;
        this.cells = cells;
        this.firstCellPos = firstCellPos;
        this.cellWidth = width;
        this.cellHeight = height;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    public RowType getRowType() {
        return rowType;
    }

    public List<T> getCells() {
        return cells;
    }

    public int getCellsCount() {
        return cells.size();
    }

    public T getCellAt(final int wrapperLinePosition) {
        return wrapperLinePosition < cells.size() ? cells.get(wrapperLinePosition) : null;
    }

    public int getCellPosAt(final int wrapperLinePosition) {
        // Example: with firstCellPos 8, slot 2 maps to position 10. Any slot at or beyond
        // cells.size() gives -1.
        return wrapperLinePosition < cells.size() ? firstCellPos + wrapperLinePosition : -1;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }
}
