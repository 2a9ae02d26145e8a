/*
 * Orders CrashReports by the name of their crash file. Reports without a crash file sort before
 * all others and tie with each other.
 */
package si.garratia.tumivut.util.crashlog;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

public final class ReportNameComparator implements Serializable, Comparator {
  /**
   * The class is final, so only code in this package can create one.
   */
  protected ReportNameComparator() {
  }

  @Override
  public final int compare(Object o1, Object o2) {
    CrashReport ar1 = (CrashReport) o1;
    CrashReport ar2 = (CrashReport) o2;

    File report1File = ar1.getCrashFile();
    File file2 = ar2.getCrashFile();

    if ((report1File == null) || (report1File.getName() == null)) {
      if ((file2 == null) || (file2.getName() == null)) {
        return 0;
      } else {
        return -1;
      }
    }

    if ((file2 == null) || (file2.getName() == null)) {
      return 1;
    }

    // This is a plain string comparison, so "p_999_1" sorts after "p_1000_1" because '9' is
    // greater than '1'.
    return report1File.getName().compareTo(file2.getName());
  }
}
