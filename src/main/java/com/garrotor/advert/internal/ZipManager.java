/*
 * Packs files into a zip archive and unpacks an archive into a folder. Both zip variants copy data
 * through an 81920-byte buffer and return false on any exception instead of throwing. They differ
 * only in how the target path is resolved and how entry names are derived. unzip returns nothing
 * to its caller and only logs failures.
 */
package com.garrotor.advert.internal;

import android.content.Context;

import com.garrotor.advert.AdSdkLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    private static final int BUFFER_SIZE = 10 * 8 * 1024;

    /**
     * The target lives in Utils.getFilesDir(context), and a failed delete or create is only logged
     * because the FileOutputStream below creates or truncates the file anyway. Entries are named
     * by file name alone, so two inputs named a.txt in different folders give a duplicate entry,
     * ZipOutputStream throws, and the result is false.
     */
    public static boolean zip(Context context, File[] fileNames, String targetFile) {
		boolean res = false;
        try {
            File targetZip = new File(Utils.getFilesDir(context), targetFile);
            if (targetZip.exists()) {
                boolean deleted = targetZip.delete();
                if (!deleted) {
                    Logger.logDebug("Cannot delete file: " + targetFile);
                }
            }

            boolean created = targetZip.createNewFile();
            if (!created) {
                Logger.logDebug("Cannot create new file: " + targetFile);
            }

            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(targetZip);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte dataBuffer [] = new byte[BUFFER_SIZE];

            for (File fileName : fileNames) {
				Logger.logDebug("Compress", "Adding: " + fileName.getName());
				FileInputStream fi = new FileInputStream(fileName);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				ZipEntry entry = new ZipEntry(fileName.getName());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(dataBuffer, 0,
						BUFFER_SIZE)) != -1) {
					out.write(dataBuffer, 0, count);
				}
				origin.close();
			}

            out.close();
            res = true;
		} catch (Exception e) {
			AdSdkLogger.logError("Failed zip: " + e.getMessage());
		}

		return res;
	}

	public static boolean zip(String[] files, String zipFile) {
		boolean res = false;
		try {
			// A zipFile with no folder part has a null parent, which ends in the catch and a false
			// result.
			File folder = new File(zipFile).getParentFile();
			if (!folder.exists()) {
				boolean created = folder.mkdirs();
				if (!created) {
					AdSdkLogger.logDebug("Cannot create folder!");
				}
			}

			BufferedInputStream origin;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte dataBuffer[] = new byte[BUFFER_SIZE];

			for (String file : files) {

				Logger.logDebug("Compress", "Adding: " + file);
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				// The entry name is the text after the last slash, so /sdcard/logs/a.txt becomes
				// a.txt. With no slash, lastIndexOf gives -1 and the whole string is kept.
				ZipEntry entry = new ZipEntry(file.substring(file
						.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(dataBuffer, 0,
						BUFFER_SIZE)) != -1) {
					out.write(dataBuffer, 0, count);
				}
				origin.close();
			}

			out.close();
			res = true;
		} catch (Exception e) {
			AdSdkLogger.logError("Failed zip: " + e.getMessage());
		}

		return res;
	}

	public static void unzip(String zipFile, String location) {

		ensureDirectory(location);

		try {
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;

			while ((ze = zin.getNextEntry()) != null) {

				// Entry names are appended to location as plain text, so location needs a trailing
				// separator. Entries whose canonical path leaves location, such as ../x.txt, are
				// skipped.
				if (!isInsideLocation(location, location + ze.getName())) {
					Logger.logDebug("Unzip skipping entry: " + ze.getName());
					zin.closeEntry();
					continue;
				}

				if (ze.isDirectory()) {
					ensureDirectory(location + ze.getName());
				} else {
					FileOutputStream fout = new FileOutputStream(location
							+ ze.getName());
					int c = zin.read();
					while (c != -1) {
						fout.write(c);
						c = zin.read();
					}

					zin.closeEntry();
					fout.close();
				}

			}
			zin.close();
		} catch (Exception e) {
			// Any failure stops all remaining entries, for example a file entry whose folder was
			// not created by an earlier directory entry.
			Logger.logDebug("Unzip", e);
		}

	}

	private static boolean isInsideLocation(String location, String path) throws IOException {
		String base = new File(location).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The separator is appended so that a base of /data/out does not accept /data/outside,
		// while the equals check still admits location itself.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private static void ensureDirectory(String f) {
		File folder = new File(f);
		if (!folder.isDirectory()) {
			boolean created = folder.mkdirs();
			if (!created) {
				AdSdkLogger.logDebug("Cannot create folder!");
			}
		}
	}
}
