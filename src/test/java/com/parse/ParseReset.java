package com.parse;

/**
 * Lets tests start the app once more in the same JVM: Parse keeps its initialization (done by the app's start when
 * push is configured) in static state that outlives the test's application and refuses a second one. Called before
 * each test by testsupport.FreshParse.
 */
public final class ParseReset {

    private ParseReset() {
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
