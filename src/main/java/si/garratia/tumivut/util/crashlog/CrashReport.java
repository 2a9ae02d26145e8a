/*
 * Holds the files of one crash report: a crash text file and an optional logcat file.
 * readCrashText returns the crash file's text, and deleteFiles removes both files and reports
 * whether the number deleted matches the number expected.
 */
package si.garratia.tumivut.util.crashlog;

import java.io.File;

import si.garratia.tumivut.beans.BeanUtils;

public final class CrashReport {
  private File crashFile = null;
  private File logcatFile = null;

  public final File getCrashFile() {
    return crashFile;
  }

  public final void setCrashFile(File value) {
    crashFile = value;
  }

  public final File getLogcatFile() {
    return logcatFile;
  }

  public final void setLogcatFile(File logcatFile) {
    this.logcatFile = logcatFile;
  }

  /**
   * Any exception from reading, including one caused by an unset crash file, is logged under "FILE
   * READ", and null is returned instead of being thrown.
   */
  public final String readCrashText() {
    String text = null;

    try {
      text = FileUtils.readText(crashFile);
    } catch (Exception e) {
      BeanUtils.logError("FILE READ", e.getMessage()) ;
    }

    return text;
  }

  /**
   * result counts successful deletions and checksum the expected count; for example, with both
   * files set but the logcat delete failing, result is 1 against 2 and false is returned.
   */
  public final boolean deleteFiles() {
    int checksum = -1;
    int result = 0;

    if ((crashFile != null) && (crashFile.delete())) {
      result += 1;
    }

    if ((logcatFile != null) && (logcatFile.delete())) {
      result += 1;
    } 

    // Number of files expected to be deleted; -1 when there is no crash file
    if (crashFile != null && logcatFile == null) {
      checksum = 1;
    } else if (crashFile != null && logcatFile != null) {
      checksum = 2;
    }

    if (checksum != result) {
      return false;
    }

    return true;
  }
}
