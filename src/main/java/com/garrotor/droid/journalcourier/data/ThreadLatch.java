package com.garrotor.droid.journalcourier.data;

import com.garrotor.droid.journalcourier.common.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows suspending and resuming threads
 */
public class ThreadLatch {
	
	/**
	 * true means open. The latch starts open, so await returns at once until suspend is called.
	 */
	private AtomicBoolean light = new AtomicBoolean(true);
	
	/**
	 * Waits until the gate is opened
	 */
	public void await() throws InterruptedException {
		synchronized (this) {
			// The loop rechecks after every wake-up, so await only returns once the light is on.
			while(!light.get()) {
				Logger.logDebug("ThreadLatch - Waiting for the light");
				wait();
			}
		}
	}
	/**
	 * Waits until the gate is opened or the time runs out
	 */
	public void await(long timeInMillis) throws InterruptedException {
		// Returns after one wake-up or the timeout, whether or not the light is on. Callers must
		// check isSuspended themselves.
		if(!light.get()) {
			synchronized (this) {			
				Logger.logDebug("ThreadLatch - Waiting for the light for " + timeInMillis);
				wait(timeInMillis);
			}
		}
	}
	
	public boolean isSuspended() {
		return !light.get();
	}
	
	public void suspend() {
		light.set(false);
	}
	
	public synchronized void resume() {
		// Waiters are only notified on a change from suspended to open.
		if(light.compareAndSet(false,true)) {
			notifyAll();
		}
	}
}
