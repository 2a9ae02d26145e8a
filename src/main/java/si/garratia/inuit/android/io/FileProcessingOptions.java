package si.garratia.inuit.android.io;

/**
 * Container for options of processing a request. It is filled in
 * from the request, response and other variables and can be used
 * for keeping track of the current request progress.
 * 
 * 
 */
class FileProcessingOptions extends ProcessingOptions {
	/**
	 * ETag that should be used as resume to downloading from last known bytes.
	 */
    public String ETag;
    /**
     * Until which byte has the request already been downloaded.
     */
    public long rangeBytes;
}
