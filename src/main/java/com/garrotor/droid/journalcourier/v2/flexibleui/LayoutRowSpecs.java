/*
 * Describes one row of a cell layout: column count, cell type, and either an aspect ratio string
 * or a fixed cell height. The ratio fields default to 4:3. A static method also maps cell type
 * names to numeric row view types.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayoutRowSpecs {
    public int numberOfColumns;
    public String aspectRatio;
    public int cellHeight;
    public String cellType;
    public int ratioWidth = 4;
    public int ratioHeight = 3;

    LayoutRowSpecs() {
    }

    /**
     * Shows the aspect ratio when it is set, otherwise the height in px. For example, 3 columns,
     * no ratio, height 120 and type 'thumbnail-on-left' give '3 120px thumbnail-on-left'.
     */
    @Override
    public String toString() {
        return String.format("%d %s %s", numberOfColumns, !TextUtils.isEmpty(aspectRatio)
                ? aspectRatio : String.format("%dpx", cellHeight), cellType);
    }


    // Maps a cell type to the row view type used for its text-only variant
    public static int getTextOnlyComplementViewType(String cellType) {
        // Unlisted or null cell types keep this starting value. For example, 'title-over-photo'
        // gives 8 and 'title-over-photo-underlined' gives 20.
        int rowType = 7;

        String[] concreteCells = new String[]{"text-only-with-body", "title-over-photo",
                "title-below-photo", "body-below-photo"};

        List<String> concreteCellsList = new ArrayList<String>(Arrays.asList(concreteCells));

        if ("thumbnail-on-left".equals(cellType) || "thumbnail-on-right".equals(cellType)) {
            rowType = 7;
        } else if ("thumbnail-on-left-with-body".equals(cellType) || "thumbnail-on-right-with-body".equals(cellType)
                || concreteCellsList.contains(cellType)) {
            rowType = 8;
        } else if ("title-over-photo-underlined-with-details".equals(cellType)) {
            rowType = 10;
        } else if ("title-over-photo-underlined".equals(cellType)) {
            rowType = 20;
        } else if ("text-only-tall-with-body".equals(cellType)) {
            rowType = 9;
        } else if ("text-only-underlined-with-details".equals(cellType)) {
            rowType = 10;
        }

        return rowType;
    }
}
