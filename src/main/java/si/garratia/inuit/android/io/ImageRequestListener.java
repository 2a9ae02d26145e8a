package si.garratia.inuit.android.io;

import android.graphics.Bitmap;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Interface defining methods that can be called during the loading of an image.
 */
public interface ImageRequestListener {
    /**
     * Called when the image has been successfully loaded.
     *
     * @param request The {@link ImageRequest} used to create the loaded image request.
     * @param image   A {@link Descriptor} with the loaded bitmap.
     */
    public void onImageLoaded(ImageRequest request, Descriptor<Bitmap> image);

    /**
     * Called when the image could not be loaded.
     *
     * @param request The {@link ImageRequest} used to create the loaded image request.
     * @param trw     Throwable indicating the probable cause of an error.
     */
    public void onImageLoadFailed(ImageRequest request, Throwable trw);

    /**
     * Called just before the loading of the image starts
     *
     * @param request The {@link ImageRequest} used to create the loaded image request.
     */
    public void onImageLoadingStarted(ImageRequest request);

    /**
     * Called if the memory is low. The main goal of this method is to unbind the matching
     * {@link ImageRequest} from the owner to help the garbage collector.
     *
     * @param request The {@link ImageRequest} used to create the loaded image request.
     * @return A boolean indicating if this implementation has actually freed any memory.
     */
    boolean onLowMemory(ImageRequest request);
}
