/*
 * Contract for storing crash reports as files: saving a crash and logcat pair, listing saved
 * reports and log files, and reading a batch file into an AttachmentBatch.
 */
package si.garratia.tumivut.util.crashlog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import si.garratia.tumivut.beans.AttachmentBatch;

public interface ReportStore {
  public List listReports();

  public AttachmentBatch readReport(File file) throws IOException;

  public CrashReport saveReport(String crashStr, String logcatStr) throws IOException;
  
  public List listLogFiles();
}
