/*
 * Decode quality levels that the image handler maps to bitmap configurations.
 */
package si.garratia.inuit.android.io;

public enum ImageQuality {

	High,
	Medium,
	Low
}
