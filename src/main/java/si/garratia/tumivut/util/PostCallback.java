/*
 * Receives whether a background task succeeded, plus an optional result object.
 */
package si.garratia.tumivut.util;

public interface PostCallback {
    public void finished(boolean isFinishedWithSuccess, Object payload);
}
