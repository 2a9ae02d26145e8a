package si.garratia.inuit.android.io;

/**
 * Progress listener callback for lengthy file operations
 *
 */
public interface FileProgressListener {
    /**
     * Called on file operations to notify of the current progress.
     *
     * @param progress current progress of the operation
     */
    void onProgress(float progress);
}
