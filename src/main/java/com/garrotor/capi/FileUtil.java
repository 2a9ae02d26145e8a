/*
 * Deletes a file or a whole directory tree, children before their directory, and returns false if
 * any deletion failed while still trying every entry.
 */
package com.garrotor.capi;

import java.io.File;

public class FileUtil {

    public static boolean purge(File file) {
        boolean ret = true;
        if (file.isDirectory()) {
            for (File entry : file.listFiles()) {
                if (!purge(entry)) {
                    ret = false;
                }
            }
        }
        if (!file.delete()) {
            ret = false;
            Logger.logWarning("Could not delete file:" + file);
        }
        return ret;
    }

}
