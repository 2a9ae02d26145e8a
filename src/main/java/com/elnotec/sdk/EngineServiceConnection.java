/*
 * Connects Android's bind callbacks to the engine's static state. On connect it publishes the
 * service instance to both ELNOTECEngine and ELNOTECService, notifies the listener, and hands over
 * any notification activity registered before the bind finished. On disconnect it clears the
 * engine's reference and notifies the listener.
 */
package com.elnotec.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.elnotec.system.logging.Log2;

final class EngineServiceConnection implements ServiceConnection {

	@Override
	public final void onServiceConnected(ComponentName name, @NonNull IBinder service) {
		// The cast works because ELNOTECService.onBind returns a ServiceBinder and the service
		// runs in this process.
		ELNOTECEngine.service = ((ServiceBinder) service).service;

        //Save the instance off globally
        ELNOTECService.instance = ELNOTECEngine.service;

        Log2.info("ELNOTEC Service Connected");
        Log2.info("ELNOTEC Service Connection, calling ELNOTECEngineListener.onELNOTECEngineStarted()");

        if (ELNOTECEngine.listener != null) {
            ELNOTECEngine.listener.onELNOTECEngineStarted();
        }
		if (ELNOTECEngine.notificationActivity != null) {
			ELNOTECService.setNotificationActivity(ELNOTECEngine.notificationActivity);
			ELNOTECEngine.notificationActivity = null;
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		ELNOTECEngine.service = null;

        Log2.info("ELNOTEC Service Disconnected");
		if (ELNOTECEngine.listener != null) {
			ELNOTECEngine.listener.onELNOTECEngineStopped();
		}
	}
}
