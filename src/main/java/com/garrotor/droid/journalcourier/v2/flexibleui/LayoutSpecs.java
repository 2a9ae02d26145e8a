/*
 * Parses a comma-separated layout string into row specs, sorts the rows into a header list and a
 * repeating list, and can print them back as text. Each row part is matched by one regex. If any
 * part fails to match, the whole result falls back to the built-in default string. Rows marked
 * repeat go to the repeat list, and every other row becomes a header row, including rows marked
 * always. Equality compares the printed text, so two specs are equal when their rows print the
 * same.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.text.TextUtils;

import com.garrotor.droid.journalcourier.common.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayoutSpecs {
    /**
     * One repeating row: 1 column, 110px cell height, cell type thumbnail-on-right, no aspect
     * ratio.
     */
    private static final String DEFAULT_SPECS = "1 110px thumbnail-on-right repeat";

    private ArrayList<LayoutHeaderRowSpecs> headerPattern;
    private ArrayList<LayoutRowSpecs> repeatPattern;

    private LayoutSpecs() {
        headerPattern = new ArrayList<LayoutHeaderRowSpecs>();
        repeatPattern = new ArrayList<LayoutRowSpecs>();
    }

    /**
     * Returns specs object with given string specification. If invalid spec is found, defaults
     * are returned instead.
     *
     * @param stringSpec Comma separated row specifications.
     *
     * @return Layout specs object
     */
    public static LayoutSpecs specWithStringSpecification(String stringSpec) {
        LayoutSpecs layoutSpecs = new LayoutSpecs();

        String rowSpecs[] = TextUtils.split(stringSpec, ",");

        // Groups: 1 is the column count (a single digit); 2 is an aspect ratio as W:H or W/H; 3 is
        // a cell height before px (2 and 3 are alternatives); 4 is a cell type of letters and
        // hyphens; 5 is repeat or always. For example, "2 16:9 big always" gives 2, 16:9, null,
        // big and always.
        Pattern p = Pattern.compile("(\\d)(?:\\s+(\\d+[:/]\\d+)|\\s+(\\d+(?:[.]\\d+)?)px)?\\s*([-a-zA-Z]+)?(?:\\s+(repeat|always))?", Pattern.CASE_INSENSITIVE);

        for (String singleRowSpec : rowSpecs) {

            Matcher m = p.matcher(singleRowSpec);

            // find() searches rather than matching the whole part, so it succeeds when a row part
            // contains any digit, and text around the match is ignored.
            if (!m.find()) {
                Logger.logWarning("Layout spec string has invalid row part.");
                return defaultSpecs();
            }
            else {
                if (m.groupCount() != 5) {
                    Logger.logWarning("Layout spec string has invalid row part.");
                    return defaultSpecs();
                }
            }

            String numberOfCellsString = m.group(1);
            String aspectRatioString = m.group(2);
            String cellHeightString = m.group(3);
            String cellTypeString = m.group(4);
            String repeatString = m.group(5);

            LayoutRowSpecs spec = new LayoutRowSpecs();
            int cellHeightIntVal = 0;
            if (!TextUtils.isEmpty(cellHeightString)) {
                try {
                    // Fractions are truncated, so "110.5px" gives 110. An absent height stays 0.
                    cellHeightIntVal = (int) Double.parseDouble(cellHeightString);
                }
                catch (NumberFormatException nfe) {
                    Logger.logWarning("LayoutSpecs - cellHeightString: " + cellHeightString + ", " + nfe.getMessage());
                }
            }
            spec.cellHeight = cellHeightIntVal;
            spec.aspectRatio = aspectRatioString;

            // The regex allows only digits on both sides of one separator, so "4/3" yields
            // ratioWidth 4 and ratioHeight 3.
            if (!TextUtils.isEmpty(aspectRatioString)) {
                String[] aspectRatioArray = null;
                if (aspectRatioString.contains("/")) {
                    aspectRatioArray = TextUtils.split(aspectRatioString, "/");
                }
                else if (aspectRatioString.contains(":")) {
                    aspectRatioArray = TextUtils.split(aspectRatioString, ":");
                }

                if (aspectRatioArray != null && aspectRatioArray.length > 0) {
                    spec.ratioWidth = Integer.parseInt(aspectRatioArray[0]);
                    spec.ratioHeight = Integer.parseInt(aspectRatioArray[1]);
                }
            }

            // Group 1 is a single digit, so the column count falls between 0 and 9.
            int numbCollumsIntVal = 1;
            if (!TextUtils.isEmpty(numberOfCellsString)) {
                try {
                    numbCollumsIntVal = Integer.parseInt(numberOfCellsString);
                }
                catch (NumberFormatException nfe) {
                    Logger.logWarning("LayoutSpecs - numberOfCellsString: " + numberOfCellsString + ", " + nfe.getMessage());
                }
            }
            spec.numberOfColumns = numbCollumsIntVal;
            spec.cellType = cellTypeString;

            // The comparison ignores case, so REPEAT also counts. Rows keep their input order
            // within each list.
            if ("repeat".equalsIgnoreCase(repeatString)) {
                layoutSpecs.repeatPattern.add(spec);
            }
            else {
                LayoutHeaderRowSpecs headerSpec = new LayoutHeaderRowSpecs(spec);

                if ("always".equalsIgnoreCase(repeatString)) {
                    headerSpec.alwaysDrawHeader = true;
                }

                layoutSpecs.headerPattern.add(headerSpec);
            }
        }

        return layoutSpecs;
    }

    /**
     * Fallback used whenever a row part of a parsed string fails to match.
     */
    public static LayoutSpecs defaultSpecs() {
        return specWithStringSpecification(DEFAULT_SPECS);
    }

    /**
     * Prints header rows first, then repeat rows with " repeat" appended, joined by ", ". Each
     * row's own text comes from its class's toString.
     */
    public String toString() {

        ArrayList<String> specs = new ArrayList<>();

        if (headerPattern != null) {
            for (LayoutRowSpecs headerSpec : headerPattern) {
                specs.add(headerSpec.toString());
            }
        }

        if (repeatPattern != null) {
            for (LayoutRowSpecs repSpec : repeatPattern) {
                specs.add(repSpec.toString() + " repeat");
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        int s = 0;
        int size = specs.size();
        for (String spec : specs) {
            stringBuilder.append(spec);
            if (s < size - 1) {
                stringBuilder.append(", ");
            }
            s++;
        }

        return stringBuilder.toString();
    }

    /**
     * Counts only header rows. For example, header rows "2 a, 3 b" give 5.
     */
    public int getNumberOfItemsInHeader() {
        int len = 0;
        for (LayoutRowSpecs row : headerPattern) {
            len += row.numberOfColumns;
        }
        return len;
    }

    /**
     * Rows that print the same are treated as equal even if some other field differs.
     */
    public boolean isEqualToSpec(LayoutSpecs spec) {
        return toString().equals(spec.toString());
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object != null) {
            if (this == object) {
                sameSame = true;
            } else if (object instanceof LayoutSpecs) {
                LayoutSpecs spec = (LayoutSpecs) object;
                sameSame = isEqualToSpec(spec);
            }
        }
        return sameSame;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes alter this spec.
     */
    public ArrayList<LayoutHeaderRowSpecs> getHeaderPattern() {
        return headerPattern;
    }

    public ArrayList<LayoutRowSpecs> getRepeatPattern() {
        return repeatPattern;
    }
}
