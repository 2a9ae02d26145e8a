/*
 * Computes the pixel size, image size and thumbnail URL of every cell in a grid of content or
 * media items, following a layout spec that the adapter supplies for a display block. setAdapter
 * must come first. Then initPatternHandling without isAdd picks the header rows to keep, builds
 * header cell specs for the first items and fills the rest by cycling through the repeat rows.
 * Later calls with isAdd append cells for more items, continuing the cycle. getColumnCount,
 * getCellSpecs and getRowSpecs read this shared state by adapter position, header cells first, and
 * duplicate yields a copy with the same adapter and empty state.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.PartnerModules;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

public class PatternViewsHandler<T> implements Cloneable {
    /**
     * Result for one cell: width and height in pixels and the image size and URL requested for it.
     * hasImage is set when the URL is non-empty, isCellHeight when the row fixes its height
     * instead of using a ratio, and isPortrait as reported by the image lookup.
     */
    public static class CellSpecs {
        public int width;
        public int height;
        public int imageWidth;
        public int imageHeight;
        public String imageUrl;
        public boolean hasImage;
        public boolean isCellHeight;
        public boolean isPortrait;
    }
    
    /**
     * Read once when the class loads; decides whether a thumbnail may take half or 0.4 of the cell
     * width.
     */
    private static final boolean IS_TABLET = VerveUtils.isTablet();
    
    /**
     * Header rows that passed the image check in initPatternHandling; getRowSpecs maps header
     * positions onto them.
     */
    private ArrayList<LayoutHeaderRowSpecs> headerPatternToUse = new ArrayList<LayoutHeaderRowSpecs>();
    /**
     * Holds one entry per repeat cell, so index n is the row spec of the n-th repeat cell; reads
     * wrap around.
     */
    private CircularList<LayoutRowSpecs> repeatCircularArray;
    /**
     * Cell specs for header positions, which come before repeatItems in adapter order.
     */
    private ArrayList<CellSpecs> headerItems = new ArrayList<CellSpecs>();
    private ArrayList<CellSpecs> repeatItems = new ArrayList<CellSpecs>();
    private LayoutSpecs currentLayoutSpecs;
    private HashMap<String, String> currentSectionCssAttrs;
    private PatternViewsHandlerAdapter adapter;
    /**
     * False for search blocks, which then get no header cells.
     */
    private boolean showFeatureCell = true;
    
    /**
     * Fails with IllegalArgumentException when setAdapter has not been called.
     */
    private LayoutSpecs getLayoutSpecs(DisplayBlock displayBlock) {
        if (adapter == null){
            throw new IllegalArgumentException("PatternViewsHandlerAdapter not set !!!");
        }
        return adapter.getLayoutSpecs(displayBlock);
    }

    public void setAdapter(PatternViewsHandlerAdapter adapter){
        this.adapter = adapter;
    }

    /**
     * Euclid's algorithm; a non-positive q ends the recursion, so gcd(p, 0) is p.
     */
    private int gcd(int p, int q) {
        if (q <= 0) {
            return p;
        }
        return gcd(q, p % q);
    }
    
    private int lcm(int p, int q) {
        // Dividing before multiplying keeps the intermediate value small: lcm(4, 6) = 6 / 2 * 4 =
        // 12.
        return q / gcd(p, q) * p;
    }

    private int lcm(ArrayList<Integer> input) {
        // Expects a non-empty list; getColumnCount only calls this when it has at least one entry.
        int result = input.get(0);
        for (int i = 1, count = input.size(); i < count; i++) {
            result = lcm(result, input.get(i));
        }
        return result;
    }

    /**
     * Returns a span count divisible by every row width, so each row's cells split the grid
     * evenly. Needs currentLayoutSpecs, so initPatternHandling must have run.
     */
    public int getColumnCount() {
        LayoutSpecs layoutSpecs = currentLayoutSpecs;
        int columnsCount;
        
        ArrayList<Integer> colBuf = new ArrayList<Integer>();
        
        if (headerItems.size() > 0) {
            // Adds the number of header cells, not the header pattern's column total.
            colBuf.add(headerItems.size());
        }

        if ((layoutSpecs.getRepeatPattern() != null) && (layoutSpecs.getRepeatPattern().size() > 0)) {
            ArrayList<LayoutRowSpecs> repeatColumns = layoutSpecs.getRepeatPattern();
            
            for (LayoutRowSpecs column : repeatColumns) {
                colBuf.add(column.numberOfColumns);
            }
        } else {
            if (layoutSpecs.getHeaderPattern() != null) {
                for (int a = 0; a < layoutSpecs.getHeaderPattern().size(); a++) {
                    colBuf.add(layoutSpecs.getHeaderPattern().get(a).numberOfColumns);
                }
            }
        }

        if (colBuf.size() == 0) {
            columnsCount = 1;
            Logger.logWarning("This should not happen column count is zero!!!");
        } else {
            // One header cell and repeat rows of 2 and 3 columns give lcm(1, 2, 3) = 6.
            columnsCount = lcm(colBuf);
        }

        return columnsCount;
    }
    
    /**
     * Header cells occupy positions 0 to headerItems.size() - 1. Later positions index repeatItems
     * after subtracting that count, and positions past the end throw from the list.
     */
    public CellSpecs getCellSpecs(int position) {
        CellSpecs ret;
        
        if (position < headerItems.size()) {
            ret = headerItems.get(position);
        } else {
            int offset = headerItems.size() == 0 ? 0 : headerItems.size();
            ret = repeatItems.get(position - offset);
        }
        
        return ret;
    }

    public LayoutRowSpecs getRowSpecs(int position) {
        int offset;
        
        if (position < headerItems.size()) {
            offset = 0;
            
            // Walks cumulative column counts: kept rows of 1 and 2 columns map position 0 to the
            // first row and positions 1 and 2 to the second.
            for (LayoutHeaderRowSpecs spec : headerPatternToUse) {
                offset += spec.numberOfColumns;
                
                if (position < offset) {
                    return spec;
                }
            }
            
            return headerPatternToUse.get(position);
        } else {
            offset = headerItems.size() == 0 ? 0 : headerItems.size();
            // Wraps through the circular list, so a repeat position has a row spec even beyond one
            // cycle.
            return repeatCircularArray.get(position - offset);
        }
    }

    private boolean hasImage(ContentItem ci) {
        return VerveUtils.getMediaItemWithThumbUrl(ci) != null;
    }

    private CellSpecs createCellSpecs(T item, LayoutRowSpecs spec, int screenWidth, Context context) {
        CellSpecs ret = new CellSpecs();
        // Splits the screen evenly and rounds up: 1000 pixels over 3 columns gives 334.
        ret.width = spec.numberOfColumns != 1 ? (int) Math.ceil((double) screenWidth / (double) (spec.numberOfColumns)) : screenWidth; 

        // A single-element array lets getCellImageURL report the portrait flag back.
        boolean[] isPortrait = { false }; 
        boolean isContent = item instanceof ContentItem;
        
        if (spec.cellHeight == 0) {
            // Ratio-based height: width 360 with ratio 4:3 gives 270.
            ret.height = (int) ((double)ret.width / spec.ratioWidth * spec.ratioHeight);
        } else {
            // A positive cellHeight is converted from dip to pixels; a negative one becomes -2.
            ret.height = spec.cellHeight > 0 ? VerveUtils.pixFromDip(spec.cellHeight, context) : -2;

            ret.isCellHeight = true;
        }
        
        if (isThumbnailView(spec)) {
            MediaItem media = null;
            
            if (isContent) {
                media = VerveUtils.getMediaItemWithThumbUrl((ContentItem)item);
            } else if (item instanceof MediaItem) {
                media = (MediaItem)item;
            }
            
            if (media != null) {
                ret.imageHeight = ret.height;
                // The thumbnail starts as tall as the cell, with a 16:9 or 4:3 width.
                ret.imageWidth = VerveUtils.useWideScreenThumbnails() ? (int) (ret.height * 16.0 / 9.0) : 
                    (int) (ret.height * 4.0 / 3.0);
                
                float tmpWidth = ret.width * (IS_TABLET ? 0.5f : 0.4f);

                // Caps the width at that fraction of the cell and scales the height by the same
                // factor. A 1080 by 400 cell on a phone gives a 4:3 width of 533, above the 432
                // cap, so the image becomes 432 by 324.
                if (ret.imageWidth > tmpWidth) {
                    float heightKoef = tmpWidth / ret.imageWidth;
                    ret.imageWidth = (int) tmpWidth;
                    ret.imageHeight *= heightKoef;
                }

                // Portrait media requests only a height, passing width 0 and false; landscape
                // media passes both sides and true.
                if (media.getHeight() > media.getWidth()) {
                    ret.imageUrl = VerveUtils.getThumbUrl(
                            media, 0, 
                            ret.imageHeight, false);
                    isPortrait[0] = true;
                } else {
                    ret.imageUrl = VerveUtils
                            .getThumbUrl(media, ret.imageWidth, 
                                    ret.imageHeight, true);
                }
            }
        } else if (isSquarishViewSize(spec)) {
            // Fixed-height squarish cells use the full width at 4:3, e.g. 360 by 270; ratio-based
            // cells reuse the cell size.
            if (ret.isCellHeight) {
                ret.imageWidth = ret.width;
                ret.imageHeight = (int) ((double) ret.imageWidth / 4 * 3);
            } else {
                ret.imageWidth = ret.width;
                ret.imageHeight = ret.height;
            }

            ret.imageUrl = PatternViewHolderHelper.getCellImageURL(item, 
                    ret.imageWidth,
                    ret.imageHeight, isPortrait);
        } else {
            if (ret.isCellHeight) {
                // Both image sides become the smaller cell side, e.g. 200 by 200 for a 360 by 200
                // cell.
                ret.imageWidth = Math.min(ret.height, ret.width);
                ret.imageHeight = Math.min(ret.height, ret.imageWidth);
            } else {
                ret.imageWidth = ret.width;
                ret.imageHeight = ret.height;
            }

            ret.imageUrl = PatternViewHolderHelper.getCellImageURL(item, ret.imageWidth,
                    ret.imageHeight,
                    isPortrait);
        }
        
        ret.hasImage = !TextUtils.isEmpty(ret.imageUrl);
        ret.isPortrait = isPortrait[0];
        
        return ret;
    }

    /**
     * Returns true if any bit from offset up to the BitSet's allocated size is set, so a row stays
     * when it or any later header position holds an image. alwaysDrawHeader counts only when
     * offset is below bitSet.size().
     */
    private boolean isHeaderPatternUsed(BitSet bitSet, LayoutHeaderRowSpecs patternSpecs, int offset) {
        boolean result = false;
        
        for (int a = offset, count = bitSet.size(); a < count; a++) {
            if (bitSet.get(a) || patternSpecs.alwaysDrawHeader) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Sums the columns of all header rows, which is the number of header positions.
     */
    private int getHeaderPatternColumnCount(ArrayList<LayoutHeaderRowSpecs> pattern) {
        int ret = 0;
        
        for (LayoutHeaderRowSpecs s : pattern) {
            ret += s.numberOfColumns;
        }
        
        return ret;
    }
    
    public void initPatternHandling(List<T> itemsIn, DisplayBlock displayBlock, 
            boolean isAdd, int screenWidth, Context context) {
        // isAdd appends cells for the given items; otherwise all specs are rebuilt
        List<T> items = new ArrayList<T>(itemsIn);
        int itemsSize = items.size(); 
        int offset = 0;
        
        // When the list holds ContentItems, a trailing item with external id "loadMore" is dropped
        // so it gets no cell. The last item is cast, so the list must not mix ContentItem with
        // other types. Working on the copy leaves the caller's list untouched.
        if (itemsSize > 0 && items.get(0) instanceof ContentItem) {
            ContentItem lastItem = (ContentItem) items.get(itemsSize - 1);
            
            if ("loadMore".equals(lastItem.getExternalId())) {
                items.remove(itemsSize - 1);
                itemsSize--;
            }
        }
        
        // Recomputed on every call, appends included.
        showFeatureCell = displayBlock.getPartnerModuleId() != PartnerModules.SEARCH;
        
        if (isAdd) {
            // Appends continue the repeat cycle after the cells already built and leave the layout
            // and header cells as they are; a rebuild must have happened first.
            offset = repeatItems.size();
        } else {
            offset = 0;
            currentLayoutSpecs = getLayoutSpecs(displayBlock);      
            currentSectionCssAttrs = CssViewHelper.createCSSAttributes(displayBlock);
            
            repeatCircularArray = new CircularList<>();
            ArrayList<LayoutRowSpecs> columns;
            
            columns = currentLayoutSpecs.getRepeatPattern();
            
            if (columns != null) {
                for (LayoutRowSpecs column : columns) {
                    for (int i = 0, count = column.numberOfColumns; i < count; i++) {
                        // Each row spec appears once per column: rows A of 2 and B of 3 columns
                        // give A, A, B, B, B, a cycle of 5 cells.
                        repeatCircularArray.add(column);
                    }
                }
            }
            
            if (repeatCircularArray.size() == 0) {
                // Without a repeat pattern the header rows are cycled instead, and the header
                // pattern is then assumed non-null. If neither adds entries, reading the list
                // takes a remainder by size 0 and throws ArithmeticException.
                for (LayoutRowSpecs column : currentLayoutSpecs.getHeaderPattern()) {
                    for (int i = 0, count = column.numberOfColumns; i < count; i++) {
                        repeatCircularArray.add(column);
                    }
                }
            }

            headerItems.clear();
            repeatItems.clear();
            headerPatternToUse.clear();
            
            if (showFeatureCell) {
                int size = items.size();
                
                ArrayList<LayoutHeaderRowSpecs> pattern = currentLayoutSpecs.getHeaderPattern();
                int columnsCount = getHeaderPatternColumnCount(pattern);

                // marks header positions whose item has an image
                BitSet bs = new BitSet(columnsCount);
                int a, count;
                
                
                // Only the first columnsCount items are checked. ContentItems count when they have
                // thumbnail media, and MediaItems always count.
                for (a = 0, count = columnsCount; a < count && a < size; a++) {
                    T t = items.get(a);
                    
                    if (t instanceof ContentItem) {
                        ContentItem ci = (ContentItem) t;
                        
                        if (hasImage(ci)) {
                            bs.set(a);
                        }
                    } else if (t instanceof MediaItem) {
                        bs.set(a);
                    }
                }

                a = 0;
                
                for (LayoutHeaderRowSpecs spec : pattern) {
                    // With rows of 1 and 2 columns and only item 0 marked, the first row (offset
                    // 0) is kept and the second (offset 1) is dropped unless alwaysDrawHeader.
                    if (isHeaderPatternUsed(bs, spec, a)) {
                        headerPatternToUse.add(spec);
                    }
                    
                    a += spec.numberOfColumns; 
                }

                int iProcessed = 0;
                size = headerPatternToUse.size();

                if (size > 0) {
                    for (a = 0; a < size; a++) {
                        LayoutHeaderRowSpecs ps = headerPatternToUse.get(a);
                        
                        for (int k = 0; k < ps.numberOfColumns; k++) {
                            // Kept rows take items consecutively. When items run out, the row is
                            // left short and no further header cells are made.
                            if (iProcessed + k >= itemsSize) {
                                iProcessed += headerPatternToUse.get(a).numberOfColumns;

                                break;
                            }
                            
                            T item = items.get(iProcessed + k);
                            headerItems.add(createCellSpecs(item, ps, screenWidth, context));
                        }
                        
                        iProcessed += headerPatternToUse.get(a).numberOfColumns;
                    }
                }
            }
        }
        
        // Header cells each consume one item in order, so their count is also the number of items
        // already used.
        int iProcessed = headerItems.size() == 0 ? 0 : headerItems.size();
        final int fixOffset = isAdd ? 0 : iProcessed;

        for (int a = fixOffset; a < itemsSize; a++) {
            // Repeat index: on a rebuild with 3 header cells, items 3 to 9 get indexes 0 to 6. A
            // later append of 4 items over 7 existing cells uses indexes 7 to 10.
            int k = a + offset - fixOffset;
            
            repeatItems.add(createCellSpecs(items.get(a), repeatCircularArray.get(k), screenWidth, context));
        }
    }

    /**
     * cellType must be non-null; these four types size the image as a side thumbnail.
     */
    private boolean isThumbnailView(LayoutRowSpecs rowSpecs) {
        return rowSpecs.cellType.equals("thumbnail-on-left")
                || rowSpecs.cellType.equals("thumbnail-on-right")
                || rowSpecs.cellType.equals("thumbnail-on-left-with-body")
                || rowSpecs.cellType.equals("thumbnail-on-right-with-body");
    }
    
    private boolean isSquarishViewSize(LayoutRowSpecs rowSpecs) {
        return rowSpecs.cellType.equals("squarish-with-title-above")
                || rowSpecs.cellType.equals("squarish-with-title-below");
    }
    
    public HashMap<String, String> getCurrentSectionCssAttrs() {
        return currentSectionCssAttrs;
    }

    private static class CircularList<T> extends ArrayList<T> {
        CircularList() {
            super();
        }
        
        CircularList(CircularList listIn) {
            super(listIn);
        }
        
        @Override
        public T get(int index) {
            // The index wraps modulo size: with 5 entries, get(7) returns entry 2. An empty list
            // throws ArithmeticException.
            return super.get(index % size());
        }
    }

    /**
     * The shallow clone keeps the adapter but resets all per-block state, so the copy needs its
     * own initPatternHandling before use.
     */
    public PatternViewsHandler<ContentItem> duplicate() {
        try {
            PatternViewsHandler<ContentItem> ret = (PatternViewsHandler<ContentItem>)super.clone();
            
            // Cleaning-up
            ret.headerPatternToUse = new ArrayList<LayoutHeaderRowSpecs>();
            ret.repeatCircularArray = null;
            ret.headerItems = new ArrayList<CellSpecs>();
            ret.repeatItems = new ArrayList<CellSpecs>();
            ret.currentLayoutSpecs = null;
            ret.currentSectionCssAttrs = null;
            ret.showFeatureCell = true;
            
            return ret;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here.
            throw new IllegalStateException();
        }
    }
}
