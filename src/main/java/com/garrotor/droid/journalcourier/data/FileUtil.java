package com.garrotor.droid.journalcourier.data;

import com.garrotor.droid.journalcourier.common.Logger;

import java.io.File;

/**
 * <p>
 * File util for operations on files.
 * </p>
 * 
 */
public class FileUtil {

	/**
	 * <p>
	 * Deletes file. If file is a directory then we do a depth-first delete of all the files. Returns whether we succeeded.
	 * </p>
	 */
	public static boolean purge(File file) {
		boolean ret = true;
		if (file.isDirectory()) {
			// Children go first because a directory can only be deleted once empty. A failed child
			// does not stop the others, but makes the result false.
			for (File child : file.listFiles()) {
				if (!purge(child)) {
					ret = false;
				}
			}
		}
		if (!file.delete()) {
			ret = false;
			Logger.logWarning("FileCache - Could not delete file:" + file);
		}
		return ret;
	}
}
