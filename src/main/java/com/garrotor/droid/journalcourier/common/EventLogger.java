/*
 * Formats log entries as semicolon-separated lines and passes them to a LogManager, which buffers
 * them and writes them to a file. Each public method fixes one level and one category. The three
 * private level methods build the line, echo it to the console when DUMP_LOGS is set, and then
 * append it. The lock, file and forceWrite methods pass straight through to the manager, so code
 * that reads the log file can coordinate with the writer.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;

import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;

public class EventLogger {
	
	public static final String CAT_CONTENT = "Content";
	public static final String CAT_PUSH = "Push";
	public static final String CAT_WEATHER = "Weather";
	public static final String CAT_PAYWALL = "Paywall";
	public static final String CAT_CONFIGURATION = "Configuration";
	public static final String CAT_ANALYTICS = "Analytics";
	public static final String CAT_ADS = "Ads";
	public static final String CAT_OTHER = "Other";
	
	public static final String LEVEL_DEBUG = "Debug";
	public static final String LEVEL_WARNING = "Warning";
	public static final String LEVEL_ERROR = "Error";
	
	private final LogManager logManager;
	
	/**
	 * Local-time timestamp with millisecond precision; one instance is shared by every call to
	 * getTime.
	 */
	private SimpleDateFormat dateFormat;
	
	// Also echo log entries to the console in QA builds
	private static final boolean DUMP_LOGS = VerveApplication.getInstance().getPackageName().startsWith("com.garrotor.droid.qa");
	
	public EventLogger(Context context){
		logManager = new LogManager(context);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	}
	
	/**
	 * The line is built once and that same string goes to the console and to the file, so both get
	 * an identical timestamp.
	 */
	private void logDebug(String category, String methodInfo, String msgIn){
		String msg = createMessage(LEVEL_DEBUG, category, methodInfo, msgIn);
		
		if(DUMP_LOGS){
			Logger.logDebug(msg);
		}
		
		logManager.appendLog(msg);
	}
	
	/**
	 * Each category wrapper only picks its constant; adding a category means a new constant plus
	 * one wrapper per level.
	 */
	public void logDebugContent(String methodInfo, String msg){
		logDebug(CAT_CONTENT, methodInfo, msg);
	}
	
	public void logDebugPush(String methodInfo, String msg){
		logDebug(CAT_PUSH, methodInfo, msg);
	}
	
	public void logDebugWeather(String methodInfo, String msg){
		logDebug(CAT_WEATHER, methodInfo, msg);
	}
	
	public void logDebugPaywall(String methodInfo, String msg){
		logDebug(CAT_PAYWALL, methodInfo, msg);
	}
	
	public void logDebugConfig(String methodInfo, String msg){
		logDebug(CAT_CONFIGURATION, methodInfo, msg);
	}
	
	public void logDebugAnalytics(String methodInfo, String msg){
		logDebug(CAT_ANALYTICS, methodInfo, msg);
	}
	
	public void logDebugAds(String methodInfo, String msg){
		logDebug(CAT_ADS, methodInfo, msg);
	}
	
	public void logDebugOther(String methodInfo, String msg){
		logDebug(CAT_OTHER, methodInfo, msg);
	}
	
	private void logWarning(String category, String methodInfo, String msgIn){
		String msg = createMessage(LEVEL_WARNING, category, methodInfo, msgIn); 
		
		if(DUMP_LOGS){
			Logger.logWarning(msg);
		}
		
		logManager.appendLog(msg);
	}
	
	public void logWarningContent(String methodInfo, String msg){
		logWarning(CAT_CONTENT, methodInfo, msg);
	}
	
	public void logWarningPush(String methodInfo, String msg){
		logWarning(CAT_PUSH, methodInfo, msg);
	}
	
	public void logWarningWeather(String methodInfo, String msg){
		logWarning(CAT_WEATHER, methodInfo, msg);
	}
	
	public void logWarningPaywall(String methodInfo, String msg){
		logWarning(CAT_PAYWALL, methodInfo, msg);
	}
	
	public void logWarningConfig(String methodInfo, String msg){
		logWarning(CAT_CONFIGURATION, methodInfo, msg);
	}
	
	public void logWarningAnalytics(String methodInfo, String msg){
		logWarning(CAT_ANALYTICS, methodInfo, msg);
	}
	
	public void logWarningAds(String methodInfo, String msg){
		logWarning(CAT_ADS, methodInfo, msg);
	}
	
	public void logWarningOther(String methodInfo, String msg){
		logWarning(CAT_OTHER, methodInfo, msg);
	}
	
	private void logError(String category, String methodInfo, String msgIn){
		String msg = createMessage(LEVEL_ERROR, category, methodInfo, msgIn); 
		
		if(DUMP_LOGS){
			Logger.logError(msg);
		}
		
		logManager.appendLog(msg);
	}
	
	public void logErrorContent(String methodInfo, String msg){
		logError(CAT_CONTENT, methodInfo, msg);
	}
	
	public void logErrorPush(String methodInfo, String msg){
		logError(CAT_PUSH, methodInfo, msg);
	}
	
	public void logErrorWeather(String methodInfo, String msg){
		logError(CAT_WEATHER, methodInfo, msg);
	}
	
	public void logErrorPaywall(String methodInfo, String msg){
		logError(CAT_PAYWALL, methodInfo, msg);
	}
	
	public void logErrorConfig(String methodInfo, String msg){
		logError(CAT_CONFIGURATION, methodInfo, msg);
	}
	
	public void logErrorAnalytics(String methodInfo, String msg){
		logError(CAT_ANALYTICS, methodInfo, msg);
	}
	
	public void logErrorAds(String methodInfo, String msg){
		logError(CAT_ADS, methodInfo, msg);
	}
	
	public void logErrorOther(String methodInfo, String msg){
		logError(CAT_OTHER, methodInfo, msg);
	}
	
	private String getTime(){
		return dateFormat.format(new Date());
	}
	
	private String createMessage(String logLevel, String category, String methodInfo, String msg){
		// For example, logWarningAds("Loader-load", "timeout") yields
		// "<time>;Warning;Ads;Loader-load;timeout". Fields are not escaped, so a semicolon inside
		// a message adds extra fields for a reader that splits on ';'.
		return String.format("%s;%s;%s;%s;%s", getTime(), logLevel, category, methodInfo, msg);
	}
	
	/**
	 * The manager takes the write lock while appending, so a reader holding the read lock sees no
	 * half-written batch.
	 */
	public ReadWriteLock getFileLock(){
		return logManager.getFileLock();
	}
	
	public File getLogFile(){
		return logManager.getLogFile();
	}
	
	/**
	 * Hands buffered entries to the writer now instead of waiting for the timer; the write itself
	 * still happens in the background.
	 */
	public void forceWrite(){
		logManager.forceWrite();
	}
}
