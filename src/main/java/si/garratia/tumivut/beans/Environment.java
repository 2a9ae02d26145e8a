/*
 * Bundles the environment sent with reports: a protocol version fixed at 1, device details, and
 * app details read through BeanUtils.
 */
package si.garratia.tumivut.beans;

import android.content.Context;

import si.garratia.tumivut.util.TumivutConfig;

public final class Environment {

	private int protocolVersion;

	private DeviceInfo deviceInfo;
	
	private BeanUtils appInfo;

	public Environment(Context context) {
		this.protocolVersion = 1;
		
		this.deviceInfo = new DeviceInfo(context);
		
		// Runs before BeanUtils is built, because the BeanUtils constructor's failure path reads
		// TumivutConfig's verbose flag.
		TumivutConfig.ensureInitialized();
		this.appInfo = new BeanUtils(context);
	}

	public final int getProtocolVersion() {
		return this.protocolVersion;
	}

	public final DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}

	public final BeanUtils getAppInfo() {
		return this.appInfo;
	}

}
