/*
 * Stand-in for Google Analytics' ExceptionReporter: reports an uncaught exception as a fatal exception hit, sends
 * the queued hits, then hands the exception to the handler it replaced.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;
    private final GoogleAnalytics analytics;
    private ExceptionParser parser = new ExceptionParser() {
        @Override
        public String getDescription(String threadName, Throwable throwable) {
            return throwable.getClass().getSimpleName() + " (@" + threadName + ")";
        }
    };

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
        this.analytics = GoogleAnalytics.getInstance(context);
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(parser.getDescription(thread.getName(), throwable))
                .setFatal(true)
                .build());
        analytics.dispatchLocalHits();
        if (original != null) {
            original.uncaughtException(thread, throwable);
        }
    }
}
