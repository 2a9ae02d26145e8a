/*
 * Starts a task on a new thread after a delay, then again every period, scheduled by a Handler on
 * the constructing thread's looper.
 */
package com.valteno.android.googlemapslib;

import android.os.Handler;
import android.os.Looper;

final class RepeatingTask {

	private Handler handler;
	private Runnable task;
	
	private long periodMillis;
	
	public RepeatingTask(Runnable inTask, long inPeriodMillis, long inDelayMillis) {
		
		task = inTask;
		periodMillis = inPeriodMillis;
		
		Looper mainLooper = Looper.myLooper();
		if (mainLooper == null) {
			
			Looper.prepare();
		}
		
		handler = new Handler();
		handler.postDelayed(repeatTask, inDelayMillis);
	}

	/**
	 * Initialized before the constructor body runs, so postDelayed never sees null.
	 */
	private Runnable repeatTask = new Runnable() {
		
		@Override
		public final void run() {
			
			new Thread(task).start();
			handler.postDelayed(repeatTask, periodMillis);
		}
	};
}
