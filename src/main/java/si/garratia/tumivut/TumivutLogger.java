/*
 * Writes each message to the Android log under a fixed tag and also forwards it, with its numeric
 * LogLevel, to an EventLogWriter sink. Every level ignores null messages.
 */
package si.garratia.tumivut;

import android.util.Log;

import si.garratia.tumivut.beans.BeanUtils;
import si.garratia.tumivut.util.TumivutConfig;
import si.garratia.tumivut.util.crashlog.EventLogWriter;
import si.garratia.tumivut.util.crashlog.EventSink;

public class TumivutLogger {

	private String tag;
	private EventSink sink;

	public TumivutLogger(String tag) {
		this.tag = tag;
		// The sink is bound once, to whatever context TumivutConfig holds when this logger is
		// created.
		this.sink = new EventLogWriter(TumivutConfig.getContext());
	}
	
	/**
	 * Sink failures are caught, so a failing sink does not throw to the caller; they are echoed
	 * only when TumivutConfig is verbose.
	 */
	private static void sendLog(EventSink eventSink, String tag, int level, String message) {
		try {
			eventSink.logEvent(tag, level, message);
		} catch (Exception e) {
			BeanUtils.logError("TUMIVUT LOGGER", "Message could not be send; Exception : " + e.getMessage());
		}
	}
	
	public void logDebug(String message) {
		if (message != null) {
			Log.d(this.tag, message);
			// Log.d runs first and regardless of verbose mode; DEBUG and INFO both send level 1.
			sendLog(this.sink, this.tag, LogLevel.DEBUG.getLevel(), message);
		}
	}
	
	public void logError(String message) {
		if (message != null) {
			Log.e(this.tag, message);
			sendLog(this.sink, this.tag, LogLevel.ERROR.getLevel(), message);
		}
	}
	
	public void logInfo(String message) {
		if (message != null) {
			Log.i(this.tag, message);
			sendLog(this.sink, this.tag, LogLevel.INFO.getLevel(), message);
		}
	}
	
	public void logWarn(String message) {
		if (message != null) {
			Log.w(this.tag, message);
			sendLog(this.sink, this.tag, LogLevel.WARN.getLevel(), message);
		}
	}
}
