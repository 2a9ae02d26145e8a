package com.garrotor.capi;

import java.util.concurrent.Callable;

/**
 * This interface represents a task that the VerveExecutor executes.  We need this abstraction instead of Runnable
 * so that we can signal failures properly.
 */
public interface VerveTask<T> extends Callable<T> {

	/**
	 * This success is called on the main UI thread once the task completes.
	 * 
	 * @param result - The result of the task.
	 */
	public void finishedSuccessfully(T result);
		
	/**
	 * This callback is called on the main UI thread once the task fails.  
	 * 
	 * @param e - The execption that caused the failure.  
	 */
	public void failed(Exception e);

}
