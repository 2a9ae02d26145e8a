package si.garratia.inuit.android.io;

import android.graphics.Bitmap;

import si.garratia.inuit.android.util.Descriptor;

/**
 * Helper Image request listener that provides a simple inner implementation for
 * {@link ImageRequestListener} methods. Also implementers of this interface can
 * utilize some default implementation that are otherwise not implemented.
 */
public abstract class ImageRequestAdapter implements ImageRequestListener {

	@Override
	public void onImageLoadingStarted(ImageRequest imageRequest) {
	}

	@Override
	public void onImageLoadFailed(ImageRequest imageRequest,
			Throwable e) {
	}

	@Override
	public abstract void onImageLoaded(ImageRequest imageRequest, Descriptor<Bitmap> bitmap);

	/**
	 * Returning false means low memory never causes the request to reload.
	 */
	@Override
	public boolean onLowMemory(ImageRequest request) {
		return false;
	}
}
