/*
 * Keeps crash reports as file pairs in the report directory given by FileUtils. saveReport writes
 * a ".crash" file and an optional ".logcat" file under one unique base name. listReports regroups
 * files by that name into CrashReport objects sorted by crash file name. readReport parses a
 * length-prefixed batch file, the layout EventLogWriter produces, and listLogFiles returns the
 * ".log" files. The prefix given at construction ties what is saved to what is listed.
 */
package si.garratia.tumivut.util.crashlog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import si.garratia.tumivut.beans.AttachmentBatch;
import si.garratia.tumivut.util.TumivutConfig;

public final class CrashReportStore implements ReportStore {
  private File directory;
  private Comparator comparator;
  /**
   * May be null, in which case String.valueOf and uniqueName both turn it into the text "null", so
   * saved names still pass the listing filter.
   */
  private String prefix;

  public CrashReportStore() {
    // Used with no prefix, for example by EventLogWriter when it uploads a full log.
    this(null);
  }

  public CrashReportStore(String prefix) {
    comparator = new ReportNameComparator();
    this.prefix = prefix;
    // The directory is fixed here and is not looked up again on later calls.
    directory = FileUtils.getReportDirectory(TumivutConfig.getContext());
  }

  @Override
  public final List listReports() {
    Map reportsMap = new HashMap();
    CrashReport report;

    if (directory.exists()) {
      for (File file : directory.listFiles()) {
        String fileName = file.getName();
        if (fileName.startsWith(String.valueOf(prefix)) && fileName.indexOf(".") != (-1)) {
          // The key runs from the first underscore to the first dot, so "p_1000_-42.crash" and
          // "p_1000_-42.logcat" both map to "_1000_-42" and end up in one report.
          String idStr = file.getName().substring(file.getName().indexOf("_"),
                                                  file.getName().indexOf("."));

          report = (CrashReport) reportsMap.get(idStr);
          if (report == null) {
            report = new CrashReport();
          }

          // A file with any other extension still registers an entry, which gives a report with
          // neither file set.
          if (fileName.endsWith(".crash")) {
            report.setCrashFile(file);
          } else if (fileName.endsWith(".logcat")) {
            report.setLogcatFile(file);
          }
          
          reportsMap.put(idStr, report);
        }
      }
    }

    List reportsList = new LinkedList();
    for (Object crashReport : reportsMap.values()) {
      reportsList.add((CrashReport) crashReport);
    }
    // The comparator puts reports without a crash file first, then orders the rest by crash file
    // name.
    Collections.sort(reportsList, comparator);
    return reportsList;
  }

  @Override
  public final AttachmentBatch readReport(File batchFile) throws IOException {
    FileInputStream inputStream = new FileInputStream(batchFile);
    try {
      AttachmentBatch batch = new AttachmentBatch();
      ArrayList payloads = new ArrayList();

      try {
        FileLock lock = inputStream.getChannel().lock(0, Long.MAX_VALUE, true);
        DataInputStream dataStream = new DataInputStream(inputStream);

        try {
          int payloadLength = dataStream.readInt();

          byte[] payloadBytes = new byte[payloadLength];

          // read may return fewer bytes than asked for; in that case the name stays unset, and the
          // same rule skips a short attachment record.
          if (dataStream.read(payloadBytes) == payloadLength) {
            batch.setName(new String(payloadBytes, "UTF-8"));
          }
          // The loop only ends through an exception, normally an EOFException from readInt at the
          // end of the file.
          for (; ; ) {
            // A corrupt negative length makes the array allocation throw, which ends reading
            // through the Throwable handler.
            int numAttachmentBytes = dataStream.readInt();
            byte[] attachmentBytes = new byte[numAttachmentBytes];
            if (numAttachmentBytes == dataStream.read(attachmentBytes)) {
              String attachmentStr = new String(attachmentBytes, "UTF-8");
              // Only records that look like JSON objects are kept; others, such as a base header,
              // are dropped.
              if (attachmentStr.startsWith("{")) {                       
                payloads.add(attachmentStr);
              }
            }
          }
        } catch (EOFException e) {
          // Done reading attachments
        } catch (Throwable e) {
          // Unreadable remainder is ignored; whatever was read so far is kept
        } finally {
          lock.release();
          dataStream.close();
        }
      } finally {
        inputStream.close();
      }

      // Set even when no record survived, so the batch gets an empty list instead of none.
      batch.setFiles(payloads);
      
      return batch;
    } catch (IOException e) {
      throw e;
    }
  }

  @Override
  public final CrashReport saveReport(String crashText, String logcatText) throws IOException {
    // Without crash text nothing is written, not even the logcat.
    if (crashText == null) {
      return null;
    }

    CrashReport report;

    // Both files share this base name, which is how listReports pairs them again.
    String baseName = FileUtils.uniqueName(prefix);

    report = new CrashReport();
    report.setCrashFile(FileUtils.writeBytes(directory,
                                             baseName + ".crash",
                                             crashText.getBytes(Charset.forName("UTF-8")),
                                             false));
    if (logcatText != null) {
      report.setLogcatFile(FileUtils.writeBytes(directory,
                                                baseName + ".logcat",
                                                logcatText.getBytes(Charset.forName("UTF-8")),
                                                false));
    }
    

    return report;
  }
  
  @Override
  public final List listLogFiles() {
    List filesList = new ArrayList();
    
    if (directory.exists()) {
      for (File file : directory.listFiles()) {
        String fileName = file.getName();
        // The length check rejects a file named exactly ".log", so a name needs something before
        // the extension.
        if (fileName.length() > 4) {
          if (fileName.endsWith(".log")) {
            filesList.add(file);
          }
        }
      }
    } 
    
    return filesList;
  }
}
