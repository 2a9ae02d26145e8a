package com.garrotor.capi;

/**
 * This class specifies the parameters for the request
 * to get the collection of {@link ContentItem}
 * for a requested category  (DisplayBlock). Note that you need to create the request object
 * for each category seperately
 * The request includes the following info
 *   ***  DisplayBlock: The category of the {@link ContentItem}
 *   ***  Allow Offline: true/false. True allows cached content to be returned
 *   ***  Page Size : Requests {@link ContentItem} for only one batch of requests.  
 *   ***  Page Number : The order of the batch of Content
 *   ***  Postal Code : The current postal code
 *   ***  Connection Timeout - connection timeout in milliseconds
 *   ***  Clear Cache     - clear the cache or not
 *   
 *   Page Size and Page Number should be used together.
 * @see DisplayBlock
 * 
 */
public class ContentRequest {
	/** The DisplayBlock (category) for this request */
    private DisplayBlock displayBlock;
    /** If true, this parameter allows to get the cached content */
    private boolean allowOffline = true;
    /** The number of items requested for the category*/
    private int itemCount = 20;
    /** The batch number*/
    private int pageNum = 0;
    /** The current postal code of the device*/
    private String postalCode;   
    /** Connection timeout */
    private int connectionTimeout=-1;
    /*
     * clears the data before updating
     */
    private boolean clearCache;

    /**
     * Only the block is set here; the rest keep their defaults: offline allowed, 20 items, page 0,
     * timeout -1 (unset), clearCache false and a null postal code.
     */
    public ContentRequest(DisplayBlock displayBlock) {
        this.displayBlock = displayBlock;
    }

    /**
     * Count and page are stored as given, with no range check; pages count from 0 unless the
     * caller picks another base.
     */
    public ContentRequest(DisplayBlock displayBlock, int itemCount, int pageNum) {
        this.displayBlock = displayBlock;
        this.itemCount = itemCount;
        this.pageNum = pageNum;
    }

    public DisplayBlock getDisplayBlock() {
        return displayBlock;
    }
    
    public boolean isAllowOffline() {
        return allowOffline;
    }

    public void setAllowOffline(boolean allowOffline) {
        this.allowOffline = allowOffline;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
    
    public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	/**
	 * Set connection timeout in ms.
	 * @param milliseconds connection timeout in ms
	 */
	public void setConnectionTimeout(int milliseconds){
	    // Stored unchecked; -1 is the value the getter reports as not set, so passing -1 clears a
	    // timeout.
	    this.connectionTimeout = milliseconds;
	}
	
	/**
	 * Get connection timeout in ms or -1 if not set
	 */
	public int getConnectionTimeout(){
        return connectionTimeout;
	}

    public boolean isClearCache() {
        return clearCache;
    }

    public void setClearCache(boolean clearCache) {
        this.clearCache = clearCache;
    }

    @Override
	public String toString(){
        // A null block or postal code prints as "null" rather than failing.
        return "ContentRequest[ block = "+displayBlock +
                ", allowOffline:"+allowOffline +
                ", itemCount:"+itemCount+
                ", page:"+pageNum+
                ", postal:"+postalCode +
                ", timeout:"+connectionTimeout +
                ", clearCache:" + clearCache+ "]";
	}
}
