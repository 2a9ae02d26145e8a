package com.garrotor.capi;

import java.util.Date;
import java.util.List;

/**
 * Class ContentResponse describes the response to {@link ContentRequest}.
 * In addition to {@link ContentItem}, it includes two items: DisplayBlock
 * (the type of the {@link ContentItem}) and LastUpdate (when the content was
 * last updated)
 *
 * @see ContentRequest
 * @see ContentItem
 */
public class ContentResponse {
    /** The display block of the {@link ContentItem}*/
    private final DisplayBlock block;
    /** The date when content was updated */
    private Date lastUpdate;
    /** Content items for this category */
    private final List<ContentItem> items;
    /** Highlighted content items for this category */
    private List<ContentItem> highlightedItems;
    private int pageNum=0;
    
    /**
     * The list is kept by reference, not copied. If it is null, getItemCount and getItemAt throw
     * NullPointerException. Highlighted items stay null and the page stays 0 until their setters
     * are called.
     */
    public ContentResponse(DisplayBlock block, List<ContentItem> items, Date lastUpdate) {
        this.block = block;
        this.items = items;
        this.lastUpdate = lastUpdate;
    }

    public Date getLastUpdate() {
		return lastUpdate;
	}

	public DisplayBlock getDisplayBlock() {
        return block;
    }

    public List<ContentItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Follows List.get, so an index outside 0 to getItemCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public ContentItem getItemAt(int index) {
        return items.get(index);
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Returns highlighted items, an optional part of the response.
     * @return the highlighted items or null if not available
     * @see ContentRequest
     * @see #getItems()
     */
    public List<ContentItem> getHighlightedItems() {
        return highlightedItems;
    }

    public void setHighlightedItems(List<ContentItem> highlightedItems) {
        this.highlightedItems = highlightedItems;

    }
}
