package com.garrotor.capi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.apache.http.client.HttpClient;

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

	/*
	 * What the API hands each task before it runs.
	 */
	public Verve getApi();

	/**
	 * These setters supply what call() may use. Only finishedSuccessfully and failed are tied to
	 * the UI thread; call() runs wherever the wrapper runs.
	 */
	public void setApi(Verve api);

	public void setHttpClient(HttpClient client);

	public void setContext(Context context);

	/**
	 * The app info is exposed with type ApiInfo and can be read back after being set.
	 */
	public ApiInfo getAppInfo();

	public void setAppInfo(ApiInfo appInfo);

	public SharedPreferences getPreferences();

	public void setPreferences(SharedPreferences preferences);

	public ContentModel getContentModel();

	public void setContentModel(ContentModel contentModel);

	public void setCapiChangeListener(CapiChangeListener listener);

}
