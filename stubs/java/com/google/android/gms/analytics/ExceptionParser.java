/* Stand-in for Google Analytics' ExceptionParser: turns an uncaught exception into the hit's description. */
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
