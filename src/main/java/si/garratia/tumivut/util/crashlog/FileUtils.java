/*
 * Static file helpers for the crash log code. They find the "tumivut" report directory under the
 * app cache dir and write an int or raw bytes to a named file, creating the directory first. They
 * also read a whole file as UTF-8 text under a shared lock and build unique base names.
 */
package si.garratia.tumivut.util.crashlog;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Random;

public final class FileUtils {
  /**
   * Seeded with the current time and shared by every uniqueName call.
   */
  private static Random random = new Random(System.currentTimeMillis());

  public static File getReportDirectory(Context context) {
    return new File(context.getCacheDir(), "tumivut");
  }

  /**
   * Writes the int as four big-endian bytes, and returns the target file so callers can keep it.
   */
  public static File writeInt(File destFolder,
                             String fileName,
                             int value,
                             boolean append) throws IOException {
    FileOutputStream outStream = null;

    if (!destFolder.exists()) {
      destFolder.mkdirs();
    }

    File targetFile = new File(destFolder, fileName);

    try {
      outStream = new FileOutputStream(targetFile, append);
      DataOutputStream dataOutStream = null;
      try {
        dataOutStream = new DataOutputStream(outStream);
        dataOutStream.writeInt(value);
      } 
      finally {
        if (dataOutStream != null) {
          // Closing the data stream also closes outStream underneath it.
          dataOutStream.close();
        }
      }
    } finally {
      if (outStream != null) {
        outStream.close();
      }
    }

    return targetFile;
  }

  public static File writeBytes(File destfolder,
                                String fileName,
                                byte[] content,
                                boolean append) throws IOException {
    if (!destfolder.exists()) {
      destfolder.mkdirs();
    }

    File targetFile = new File(destfolder, fileName);

    FileOutputStream outStream = null;

    try {
      outStream = new FileOutputStream(targetFile, append);
      outStream.write(content);
    } finally {
      if (outStream != null) {
        outStream.close();
      }
    }

    return targetFile;
  }

  /**
   * Returns the file's bytes decoded as UTF-8, and rethrows IOException to the caller.
   */
  public static String readText(File textFile) throws IOException {
    FileInputStream inputStream = new FileInputStream(textFile);
    
    try {
      try {
        FileLock lock = inputStream.getChannel().lock(0, Long.MAX_VALUE, true);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
          // The buffer is sized from the file length at this moment, and the int cast limits it to
          // files under 2 GB.
          byte[] buffer = new byte[(int) textFile.length()];
          dataInputStream.read(buffer);

          return new String(buffer, "UTF-8");
        } finally {
          lock.release();
          dataInputStream.close();
        }
      } finally {
        inputStream.close();      
      }
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Builds prefix, millisecond time and a random int joined by underscores, for example
   * "crash_1000_-42". The random int can be negative, so the name may contain a minus sign.
   */
  public static String uniqueName(String prefix) {
    String id = String.valueOf(System.currentTimeMillis());

    StringBuilder nameBuilder = new StringBuilder();
    nameBuilder.append(prefix);
    nameBuilder.append("_");
    nameBuilder.append(id);
    nameBuilder.append("_");
    nameBuilder.append(random.nextInt());

    return nameBuilder.toString();
  }
}
