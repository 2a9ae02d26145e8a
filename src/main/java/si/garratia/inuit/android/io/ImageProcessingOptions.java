/*
 * Adds BitmapFactory decode options to the per-request processing options.
 */
package si.garratia.inuit.android.io;

import android.graphics.BitmapFactory;

class ImageProcessingOptions extends ProcessingOptions {

	public BitmapFactory.Options bitmapOptions;
}
