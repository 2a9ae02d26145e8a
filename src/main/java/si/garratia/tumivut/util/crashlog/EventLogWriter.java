/*
 * Appends events to a per-session file named "eventLog_<sessionId>.log" in the report directory. A
 * new file starts with a base payload header, and each event is then appended as an int length
 * followed by UTF-8 JSON bytes, the layout readReport parses. Once the file reaches the configured
 * size, a new session id is started and the full file is handed to BeanUtils.uploadFile with a
 * fresh CrashReportStore. The session id is static, so all instances write to the same file.
 */
package si.garratia.tumivut.util.crashlog;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;

import si.garratia.tumivut.beans.BeanUtils;
import si.garratia.tumivut.beans.EventData;
import si.garratia.tumivut.util.ReportBuilder;
import si.garratia.tumivut.util.TumivutConfig;

public final class EventLogWriter implements EventSink {
  /**
   * Read once when the class loads; the cast drops any fraction.
   */
  private static final int maxSizeKb = (int)TumivutConfig.getAppenderFileSize();
  /**
   * Null until the first event, which is what triggers starting the first session.
   */
  private static String sessionId;
  private File directory;

  public EventLogWriter(Context context) {
    directory = FileUtils.getReportDirectory(context);
  }

  private static void startNewSession() {
    sessionId = UUID.randomUUID().toString();
  }

  private static String currentFileName() {
    return new StringBuilder()
      .append("eventLog")
      .append("_")
      .append(sessionId)
      .append(".log")
      .toString();
  }

  @Override
  public final boolean logEvent(String tag, int type, String str) throws IOException, JSONException {
    EventData event = new EventData(tag, type, str);
    String logEntry = ReportBuilder.buildLogEntryPayload(event).toString();

    if (sessionId == null) {
      startNewSession();
    }

    File eventLog = new File(directory, currentFileName());

    // Integer division means 1023 bytes count as 0 KB; with a limit of 64, the file rolls once it
    // holds at least 65536 bytes. The check runs before the append, so a file can pass the limit
    // by one entry.
    if (((eventLog.length() / 1024) >= maxSizeKb)) {
      BeanUtils.logInfo("FILE ROLLED", "File was bigger than " + maxSizeKb + "KB");

      // The session changes before the upload so that currentFileName already points at the new
      // file.
      startNewSession();
      CrashReportStore eventReportStore = new CrashReportStore();
      BeanUtils.uploadFile(eventReportStore, eventLog);
      eventLog = new File(directory, currentFileName());
    }

    // This is read after any roll, so the writes below go to the new session's file.
    String currentFile = currentFileName();

    if (eventLog.length() == 0) {
      String recoveryHeader = ReportBuilder.buildBasePayload().toString();
      byte[] headerBytes = recoveryHeader.getBytes(Charset.forName("UTF-8"));

      // With append false this creates or truncates the file, so the header always starts at
      // offset zero.
      FileUtils.writeInt(directory, currentFile, headerBytes.length, false);
      FileUtils.writeBytes(directory, currentFile, headerBytes, true);
    }

    byte[] payloadBytes = logEntry.getBytes(Charset.forName("UTF-8"));
    FileUtils.writeInt(directory, currentFile, payloadBytes.length, true);
    FileUtils.writeBytes(directory, currentFile, payloadBytes, true);

    return true;
  }
}
