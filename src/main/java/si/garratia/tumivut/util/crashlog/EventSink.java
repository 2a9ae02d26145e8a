/*
 * Receives log events made of a tag, a numeric type and a message; EventLogWriter writes them to a
 * file.
 */
package si.garratia.tumivut.util.crashlog;

import java.io.IOException;

import org.json.JSONException;

public interface EventSink {
  public boolean logEvent(String tag, int type, String message) throws IOException, JSONException;
}
