/*
 * Runs cast discovery when the device rejoins the Wi-Fi network that CastManager is waiting for,
 * but only while its reconnection status is STARTED and it is not already connecting. The receiver
 * is also the Runnable it posts, so bursts of broadcasts lead to one discovery call.
 */
package com.garrotor.droid.journalcourier.v2.videoplayer.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

class WifiReceiver extends BroadcastReceiver implements Runnable {
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this receiver, and run
	 * executes on that thread.
	 */
	private Handler handler = new Handler();
	private CastManager castManager;
	
	public WifiReceiver(CastManager castManager) {
		this.castManager = castManager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (castManager.getReconnectionStatus() != ReconnectionStatus.STARTED) return;
		
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			
			String currentWifiSsid = null;
			boolean isConnected = networkInfo.isConnected();
			if (isConnected) {
				currentWifiSsid = VerveUtils.getWifiSsid(context);
			}
			
			if (currentWifiSsid != null && currentWifiSsid.equals(castManager.getPendingConnectionWifiSsid())) {
				if (!castManager.isConnecting()) {
					// debounce
					handler.removeCallbacks(this);
					handler.postDelayed(this, 1000);
				}
			}
		}
	}
	
	@Override
	public void run() {
		Logger.logDebug("CastManager WifiReceiver - trigger cast discovery");
		castManager.startCastDiscovery();
	}
}
