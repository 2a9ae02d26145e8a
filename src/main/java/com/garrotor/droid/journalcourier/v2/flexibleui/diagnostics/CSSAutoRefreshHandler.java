/*
 * Downloads CSS text from a URL on a background thread, either once or repeatedly at a fixed
 * interval, and hands the text to a callback on the main thread. Auto refresh is a loop: a Handler
 * posts RepeatRunnable, which starts an AutoRefreshTask, and when the task finishes onPostExecute
 * reports the result and posts the runnable again after refreshTimeMs. The url, callback and task
 * fields are shared by the public methods, the runnable and the task. Both refresh and
 * startAutoRefresh cancel any earlier loop first.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.diagnostics;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garrotor.droid.journalcourier.common.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CSSAutoRefreshHandler {
	
	public interface CssStreamCallback{
		public void onCancel();
		public void onError();
		public void onSuccess(String content);
	}

	private class AutoRefreshTask extends AsyncTask<String, Void, String>{
		
		private boolean running;
		
		public AutoRefreshTask(){
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			running = true;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Only the first argument is read; an empty or invalid URL is logged and gives null,
			// which onPostExecute treats as an empty result.
			String url = params[0];
			
			if (TextUtils.isEmpty(url)){
				Logger.logWarning("CSSAutoRefreshHandler - url is empty");
			}
			else {
				if (!URLUtil.isValidUrl(url)){
					Logger.logWarning("CSSAutoRefreshHandler - url not valid: " + url);
				}
				else{
					StringBuilder builder = new StringBuilder();
					HttpURLConnection connection = null;
					try{
						URL url1 = new URL(url);						
						connection = (HttpURLConnection)url1.openConnection();
						BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						String line;
						// readLine strips line endings, so lines are joined without newlines;
						// cancellation is checked between lines so a cancelled download stops
						// early.
						while ((line = r.readLine()) != null){
							if (isCancelled()){
								return null;
							}
							builder.append(line);
						}
					}
					catch(Exception e){
						Logger.logWarning("CSSAutoRefreshHandler: " + e.getMessage());
					}
					finally{
						if (connection != null){
							connection.disconnect();
						}
					}
					// Returned even after an exception, so a failed connection gives an empty
					// string and a failure mid-stream gives whatever was read before it.
					return builder.toString();
				}
			}
		
			return null;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (callback != null){
				// An empty result is reported as an error but still keeps the loop going; only a
				// cancelled task stops it. Nothing is reported or rescheduled when no callback is
				// set.
				boolean continueRefreshing = true;
				
				if (TextUtils.isEmpty(result)){
					if (isCancelled()){
						continueRefreshing = false;
						callback.onCancel();
					}
					else{
						callback.onError();
					}
				}
				else{
					callback.onSuccess(result);
				}
				
				repeat(continueRefreshing);
			}
			
			running = false;
		}
		
		public boolean isRunning(){
			return running;
		}
	}
	
	
	private class RepeatRunnable implements Runnable{
		
		private boolean isRunning = true;
		
		@Override
		public void run() {
			if (isRunning){
				// A download still in progress is not restarted; the next one is then scheduled by
				// that task's own onPostExecute.
				if (task == null || !task.isRunning()){
					task = new AutoRefreshTask();
					task.execute(url);	
				}	
			}	
		}
		
		public void cancel(){
			isRunning = false;
		}
	}
	
	private RepeatRunnable repeatRunnable;
	private Handler repeatHandler;
	
	private AutoRefreshTask task;
	
	private long refreshTimeMs;
	private String url;
	private boolean autoRefreshInProgress;
	private CssStreamCallback callback;

	public void refresh(String url, CssStreamCallback callback){
		this.url = url;
		this.callback = callback;
		refreshTask();
	}
	
	public void startAutoRefresh(String url, int refreshTimeSec, CssStreamCallback callback){
		if (!autoRefreshInProgress){
			this.url = url;
			// Seconds become milliseconds, e.g. 30 gives 30000.
			refreshTimeMs = refreshTimeSec * 1000;
			this.callback = callback;	
			startAutoRefresh();
		}
	}
	
	private void refreshTask(){
		cancelAutoRefresh();
		task = new AutoRefreshTask();
		task.execute(url);	
	}
	
	private void startAutoRefresh(){
		cancelAutoRefresh();
		autoRefreshInProgress = true;
		repeatRunnable = new RepeatRunnable();
		// A Handler made without a Looper binds to the calling thread's Looper, so auto refresh
		// must be started from a thread that has one, such as the main thread.
		repeatHandler = new Handler();
		repeatHandler.post(repeatRunnable);
	}
	
	// Schedules the next download while auto refresh is still active
	private void repeat(boolean repeat){
		if (repeat){
			if (autoRefreshInProgress && repeatHandler != null){
				repeatHandler.postDelayed(repeatRunnable, refreshTimeMs);
			}
		}
	}
	
	public void cancelAutoRefresh(){
		
		if (repeatRunnable != null){
			// The old runnable is disabled and unposted, then both references are dropped so
			// repeat() has nothing to post until a new loop starts.
			repeatRunnable.cancel();
		}
		
		if (repeatHandler != null && repeatRunnable != null){
			repeatHandler.removeCallbacks(repeatRunnable);
		}
		
		repeatHandler = null;
		repeatRunnable = null;
		
		// Only a task that has not finished is cancelled; a finished task stays referenced.
		if (task != null && task.isRunning()){
			task.cancel(true);
			task = null;
		}
		
		autoRefreshInProgress = false;
	}
	
	public boolean isRefreshInProgress(){
		return task != null && task.isRunning();
	}
	
	public boolean isAutoRefreshInProgress(){
		return autoRefreshInProgress;
	}
}
