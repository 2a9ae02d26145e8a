package si.garratia.tumivut.beans;

import android.content.Context;

import si.garratia.tumivut.util.TumivutConfig;

public final class Environment {

	private int state;

	private DeviceInfo storage;
	
	private BeanUtils appInfo;

	public Environment(Context context) {
		this.state = 1;
		
		this.storage = new DeviceInfo(context);
		
		TumivutConfig.ensureInitialized();
		this.appInfo = new BeanUtils(context);
	}

	public final int getState() {
		return this.state;
	}

	public final DeviceInfo getStorage() {
		return this.storage;
	}

	public final BeanUtils getAppInfo() {
		return this.appInfo;
	}

}
