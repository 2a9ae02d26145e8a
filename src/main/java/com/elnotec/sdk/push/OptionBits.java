/*
 * Decodes an integer option bitmap into seven flags, from bit 0 upward, and logs them in groups.
 * When bit 0 is set it marks EngineConfig pending, starts location updates and asks for a location
 * right away. When bit 4 is set it forces a nearby call with the current location.
 */
package com.elnotec.sdk.push;

import com.elnotec.sdk.engine.EngineConfig;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.nearby.NearbyManager;
import com.elnotec.sdk.nearby.NearbyReason;
import com.elnotec.system.logging.Log2;

/**
 * Class stores the option bits
 */
public final class OptionBits {

	/**
	 * Applies the options
	 *
	 * @param optionBits the option parameter
	 */
	public static void applyOptions(int optionBits) {
        StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append("Option bitmap: ").append(optionBits);

		Log2.debug(sb.toString());
		// For example, optionBits 17 is binary 10001, so this flag and isCacheUpdateNeeded are
		// true and the rest are false.
		boolean getLocationUpdate = (optionBits & 0x1) != 0;

		// Shift binds tighter than &, so this reads (optionBits >> 1) & 1, the second bit.
		boolean isPersistentConnectionActive = (optionBits >> 1 & 0x1) != 0;
		boolean isMonitoringActive = (optionBits >> 2 & 0x1) != 0;

		boolean isTimedUpdatesActive = (optionBits >> 3 & 0x1) != 0;
		boolean isCacheUpdateNeeded = (optionBits >> 4 & 0x1) != 0;
		boolean isReregisterInvalid = (optionBits >> 5 & 0x1) != 0;
		boolean isProcessCache = (optionBits >> 6 & 0x1) != 0;

		sb.setLength(0);
		sb.append("Location update: ").append(getLocationUpdate).append(" persistent connect: ").append(isPersistentConnectionActive).append(" SLC: ").append(isMonitoringActive);
		Log2.debug(sb.toString());
		sb.setLength(0);
		sb.append("Timed updates: ").append(isTimedUpdatesActive).append(" Update cache: ").append(isCacheUpdateNeeded).append(" Reregister: ").append(isReregisterInvalid);
		Log2.debug(sb.toString());
		sb.setLength(0);
		sb.append("Expire cache items: ").append(isProcessCache);
		Log2.debug(sb.toString());

		if (getLocationUpdate) {

			EngineConfig.setPending();

			LocationManager.getInstance().startUpdatingLocation();

			// also request a location right away
            LocationManager.getInstance().getRoxLocation();
		}
		if (isCacheUpdateNeeded) {
			// Passes NearbyReason.FORCED; when bit 0 is also set, getRoxLocation is called again
			// here after the request above.
			NearbyManager.getInstance().callNearby(LocationManager.getInstance().getRoxLocation(), null, NearbyReason.FORCED, 3);
		}
	}
}
