/*
 * Sets up, on demand, one Google Analytics tracker from the tracking id held in string resources.
 * ensureConfiguration runs configure only while the stored id is invalid, so configuration is done
 * once until reset clears the id. configure creates the tracker and stores it in the inherited
 * tracker map under the id. Outside debug mode it also puts an exception reporter in front of the
 * current default uncaught-exception handler. The inherited app, api, eventLogger, mGaInstance and
 * mGaTrackers members must be usable before configure runs.
 */
package com.garrotor.droid.journalcourier.v2.googleanalytics;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class VerveGoogleAnalyticsPageViewHandler extends GoogleAnalyticsPageViewHandler {

	private String trackingId;

	protected boolean ensureConfiguration() {
		if (!this.isValid(this.trackingId)) {
			return this.configure();
		}
		return true;
	}

	protected boolean configure() {
		boolean result = false;
		// Re-read from resources on every configure call, so a failed attempt is retried the next
		// time ensureConfiguration runs.
		this.trackingId = app.getString(R.string.vga_id);
		if (!this.isValid(this.trackingId)) {
			this.eventLogger.logErrorConfig("VerveGoogleAnalyticsPageViewHandler-configure", "trackingId is empty");
		} else {
			this.mGaInstance = GoogleAnalytics.getInstance(app.getApplicationContext());
			if (Logger.isDebugEnabled()) {
				this.mGaInstance.getLogger().setLogLevel(0);
			}
			Tracker t = this.mGaInstance.newTracker(this.trackingId);
			t.enableAdvertisingIdCollection(false);
			try {
				// For example, "4.12.3" splits into ["4","12","3"] and gives version "12.3". A
				// version with fewer than three parts throws here, and the catch leaves the app
				// version unset.
				String[] versionArray = this.api.getApiInfo()
				                               .getApplicationVersion()
				                               .split("\\.");
				String versionString = String.format("%s.%s", versionArray[1], versionArray[2]);
				t.setAppVersion(versionString);
			} catch (Exception e) {
				//IGNORE
			}
			t.setSampleRate(1.0);
			if (!Logger.isDebugEnabled()) {
				configureExceptionReporting(t);
			}

			this.mGaTrackers.put(this.trackingId, t);
			this.mGaInstance.setLocalDispatchPeriod(30); // 30 sec pause between hit

			result = true;
		}

		return result;
	}

	private void configureExceptionReporting(Tracker t) {
		// The reporter wraps whichever handler is the default at this moment, then takes its
		// place. Running configure again after reset wraps the reporter a second time.
		ExceptionReporter exceptionReporter = new ExceptionReporter(t, Thread.getDefaultUncaughtExceptionHandler(), app.getApplicationContext());
		exceptionReporter.setExceptionParser(new StackTraceExceptionParser());
		Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
	}

	@Override
	public void reset() {
		super.reset();
		// Clearing the id makes the next ensureConfiguration call run configure again.
		this.trackingId = null;
	}

	private class StackTraceExceptionParser implements ExceptionParser {
		@Override
		public String getDescription(String threadName, Throwable t) {
			// Reports the full printed stack trace as the exception description.
			return this.getStackTraceString(t);
		}

		private String getStackTraceString(Throwable tr) {
			if (tr == null) {
				return "";
			}

			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			tr.printStackTrace(pw);
			return sw.toString();
		}
	}
}
