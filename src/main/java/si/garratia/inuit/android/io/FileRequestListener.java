package si.garratia.inuit.android.io;

import java.io.File;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Listener for loading of background files
 */
public interface FileRequestListener {
    /**
     * File was successfully loaded
     */
    public void onFileLoaded(FileRequest request, Descriptor<File> result);

    /**
     * File loading was canceled
     */
    public void onFileLoadingCanceled(FileRequest request);

    /**
     * File loading failed
     */
    public void onFileLoadFailed(FileRequest request, Throwable error);

    /**
     * File started loading.
     */
    public void onFileLoadingStarted(FileRequest request);

    /**
     * File is in progress of loading
     */
    public void onFileLoadingProgress(FileRequest request);
}
