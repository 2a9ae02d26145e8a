/*
 * Buffers log lines in memory and appends them in batches to one file per UTC day inside the app's
 * files folder. The constructor names today's file; if that file does not exist yet, it deletes
 * everything in the log folder and creates the file. appendLog adds to the buffer and starts a
 * one-minute, one-shot timer if none is running. When the timer fires, the buffered text goes to a
 * background task that appends it to the file under the write lock, and the buffer is emptied.
 * Readers share the same lock through getFileLock.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.VerveHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LogManager {

	private static final String FOLDER_FILE_NAME = "verve_logs";
	/**
	 * 1 * 60 * 1000 = 60,000 ms between a first buffered line and its write.
	 */
	private static final int WRITE_LOGS_INTERVAL = 1 * 60 * 1000;
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private static final String FILE_NAME= "log";
	
	/**
	 * Guarded by its own monitor in appendLog and runWriteTask.
	 */
	private final StringBuilder logQue = new StringBuilder();
	private VerveHandler writeHandler;
	
	/**
	 * Fixed at construction, so a manager that lives past midnight UTC keeps writing to the
	 * earlier day's file.
	 */
	private String currentFileName;
	private Context context;
	
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	public LogManager(Context context){
		
		this.context = context;
		
		File folder = new File(context.getFilesDir(), FOLDER_FILE_NAME);
		
		if(!folder.exists()){
			if(!folder.mkdir()){
				Logger.logDebug("LogManager - Cannot create folder: " + folder.getName());
			}
		}
		
		currentFileName = createFileName();
		
		File file = getLogFile();
		
		// A new day's log file replaces all older logs
		if(!file.exists()){
			
			if(!clearPreviousLogs(folder)){
				Logger.logDebug("LogManager - Cannot clear all previous logs!");
			}
			
			try{
				if(!file.createNewFile()){
					Logger.logDebug("LogManager - Cannot create file: " + file.getName());
				}
			}
			catch (IOException e) {
				Logger.logDebug("LogManager - Cannot create file: " + e.getMessage());
			}
		}

		writeHandler = new VerveHandler() {
			
			@Override
			public void execute() {
				runWriteTask();
			}
		};
		
	}

	private String createFileName(){
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		
		Calendar calendar = Calendar.getInstance(timeZone);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
		
		dateFormat.setTimeZone(timeZone);
		
		// Gives "log_" followed by the UTC date in MM-dd-yyyy, so each UTC day has exactly one
		// file name.
		return String.format("%s_%s", FILE_NAME, dateFormat.format(calendar.getTime()));
	}
	
	public File getLogFile(){
		File folder = new File(context.getFilesDir(), FOLDER_FILE_NAME);
		return new File(folder, currentFileName);
	}
	
	private boolean clearPreviousLogs(File folder){
		
		boolean success = true;
		// Every file in the folder is deleted, not just ones whose names match the log pattern.
		File[] files = folder.listFiles();
		
		for(File file : files){
			if(!file.delete()){
				Logger.logDebug("LogManager - Cannot delete log file: " + file.getName());
				success = false;
			}
		}
		
		return success;
	}
	
	public void appendLog(String log){
		synchronized (logQue) {
			logQue.append(log).append(LINE_SEPARATOR);
			
			// While a timer is pending, new lines only join the buffer, so one write covers
			// everything logged in that interval.
			if(!writeHandler.isRunning()){
				writeHandler.single(WRITE_LOGS_INTERVAL);
			}
		}
	}
	
	private void runWriteTask(){
		synchronized (logQue) {
			if(logQue.length() > 0){
				// The buffer is turned into a string before it is cleared, so the task writes
				// exactly what was queued and new lines start a fresh batch.
				new WriteLogsTask().execute(logQue.toString());
				logQue.setLength(0);
			}
		}
	}
	
	void forceWrite(){
		runWriteTask();
	}
	
	private class WriteLogsTask extends AsyncTask<String, Void, Void>{

		private void storeData(String dataStr) throws Exception {
			// Opened in append mode, so each batch adds to the day's file instead of replacing it.
			FileOutputStream outputStream = new FileOutputStream(getLogFile(), true);
			OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
			writer.write(dataStr);
			writer.close();
			outputStream.close();
		}
		
		@Override
		protected Void doInBackground(String... data) {
			// The lock is released in finally, so a failed write is logged and does not leave
			// readers blocked.
			readWriteLock.writeLock().lock();
			try{
				storeData(data[0]);
			}
			catch (Exception e) {
				Logger.logDebug("LogManager - Write log data exception: " + e.getMessage());
			}
			finally{
				readWriteLock.writeLock().unlock();
			}
			
			return null;
		}
		
	}
	
	public ReadWriteLock getFileLock(){
		return readWriteLock;
	}

	public void destroy(){
		writeHandler.stopRepeat();
	}
	
}
