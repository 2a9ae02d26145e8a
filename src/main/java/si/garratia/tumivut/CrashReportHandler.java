/*
 * Saves a report when a thread dies from an uncaught exception. It builds a JSON payload from the
 * thread and throwable, adds logcat text when it can be read, stores both under the "crash_"
 * prefix, and then passes the exception to the previously installed default handler.
 */
package si.garratia.tumivut;

import java.io.IOException;

import org.json.JSONObject;

import si.garratia.tumivut.beans.BeanUtils;
import si.garratia.tumivut.util.LogcatReader;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.crashlog.CrashReportStore;
import si.garratia.tumivut.util.crashlog.ReportStore;

final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	private LogcatReader reporter;

	public CrashReportHandler(Thread.UncaughtExceptionHandler defaultHandler, LogcatReader reporter) {
		this.defaultHandler = defaultHandler;
		this.reporter = reporter;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		try {
			JSONObject payload = ReportBuilder.buildDefaultCrashPayload(thread, ex);

			// Stays null if reading fails, so the report is still saved, without logcat.
			String logcat = null;
			try {
				logcat = reporter.readLogcat();
			} catch (IOException e) {
				BeanUtils.logError("TUMIVUT", "Error while retriving logcat : " + e.getMessage());
			}

			ReportStore store = new CrashReportStore("crash_");
			BeanUtils.saveReport(payload, logcat, store);

		} finally {
			// This sits in finally, so the earlier handler still sees the crash even if building
			// or saving the report throws; when there was no earlier handler, nothing more runs.
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
		}
	}
}
