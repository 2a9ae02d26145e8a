package com.garrotor.capi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Keeps one device id in two stores: the "uid" preference and the file garrotor/id on external
 * storage. Either store can restore the other.
 */
class DeviceIdUtils {

    /** This is the name of the directory we use to store the id. */
    private File idFileDir;

    /** The file name and the directory where we store the ID. */
    private File idFile;

    public DeviceIdUtils() {
        // The path is resolved once here, so a later change of storage location is not seen.
        String basePath = Environment.getExternalStorageDirectory().getPath();
        idFileDir = new File(basePath, "garrotor");
        idFile = new File(idFileDir, "id");
    }

    /**
     * Attempt to load device id from SharedPreferences and external storage,
     * or create a new one from ANDROID_ID or a random UUID.
     * Save the device id to all locations again.
     */
    public String loadOrCreateDeviceId(Context context, SharedPreferences prefs) {
        Logger.logDebug("Loading DeviceId from SharedPreferences and file.");
        // first let's try to get it from preferences
        String pref = prefs.getString("uid", null);
        // then try to read what has previously been written to the file system.
        String file = getDeviceIdFromExternalStorage();
        // now let's compare them
        if (pref != null) {
            if (file != null) {
                if (pref.equals(file)) {
                    Logger.logDebug("DeviceId found in SharedPreferences and file (" + pref + ").");
                    return pref;
                } else {
                    Logger.logDebug("DeviceId found in SharedPreferences (" + pref + ") but not the same as in file (" + file + "). Updating SharedPreferences.");
                    // commit() writes synchronously, so the preference is on disk before the id is
                    // returned.
                    prefs.edit().putString("uid", file).commit();
                    return file;
                }
            } else {
                Logger.logDebug("DeviceId found in SharedPreferences (" + pref + ") but not in file. Saving it to file.");
                // in this case we need to persist the prefs cuid to the system storage.
                saveDeviceIdToExternalStorage(pref);
                return pref;
            }
        } else if (file != null) {
            Logger.logDebug("DeviceId not found in SharedPreferences but found in file (" + file + "). Updating SharedPreferences.");
            // the id exists only on external storage, so write the value back to prefs.
            prefs.edit().putString("uid", file).commit();
            return file;
        } else {
            Logger.logDebug("DeviceId not found.");
            // we didn't find it in prefs so we need to create a new one and persist.
            String uid = null;
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // skip empty and known bogus ANDROID_ID values
            if (android_id != null && android_id.length() != 0 && !android_id.equals("dead00beef") && !android_id.equals("9774d56d682e549c")) {
                // MD5 gives a 32-char lowercase hex string, so the same ANDROID_ID always yields
                // the same id.
                uid = MD5(android_id);
                Logger.logDebug("New ANDROID_ID DeviceId (" + uid + ") created.");
            } else {
                // Random UUID fallback, 36 chars with hyphens, so ids differ in length depending
                // on their source.
                uid = UUID.randomUUID().toString();
                Logger.logDebug("New random DeviceId (" + uid + ") created.");
            }

            Logger.logDebug("Updating SharedPreferences and saving it to file.");
            // Both stores are written so the next call takes the matching branch and returns
            // early.
            prefs.edit().putString("uid", uid).commit();
            saveDeviceIdToExternalStorage(uid);
            return uid;
        }
    }

    /**
     * Attempt to read the persistent device id from external storage.
     *
     * @return the "cuid" of the device as found on the external storage, NULL if not found or if there were errors.
     */
    private String getDeviceIdFromExternalStorage() {
        String cuid = null;

        if (idFile.exists()) {
            byte[] bytes;

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(idFile, "r");
                bytes = new byte[(int) raf.length()];
                raf.readFully(bytes);
                // The whole file content is the id. An empty file leaves cuid null, handled the
                // same as no file.
                if (bytes.length > 0) {
                    // Decoded with the default charset, matching getBytes() in the save method.
                    cuid = new String(bytes);
                }
            } catch (FileNotFoundException fnfx) {
                Logger.logWarning("File cannot be opened.", fnfx);
            } catch (IOException iox) {
                Logger.logWarning("I/O error.", iox);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException iox) {
                        // this can be ignored.
                    }
                }
            }
        }
        return cuid;
    }

    /**
     * Attempt to persist the provided device id to external storage.
     *
     * @param cuid the Device Id to save.
     */
    private void saveDeviceIdToExternalStorage(String cuid) {
        // Lets create the directory if we haven't done so before.
        if (idFileDir.exists() || idFileDir.mkdirs()) {
            FileOutputStream out = null;
            try {
                // Opening the stream truncates the file, so it holds only this id. A failed write
                // is only logged; the caller still returns the id, and the next load re-saves it
                // from preferences.
                out = new FileOutputStream(idFile);
                out.write(cuid.getBytes());
            } catch (FileNotFoundException fnfx) {
                Logger.logWarning("File cannot be opened.", fnfx);
            } catch (IOException iox) {
                Logger.logWarning("I/O error.", iox);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException iox) {
                        // this can be ignored.
                    }
                }
            }
        } else {
            Logger.logDebug("Cannot create directory on external storage.");
        }
    }

    /**
     * Returns MD5 of the given string.
     *
     * @param s the string to MD5
     * @return md5 of s, or null if s is null
     */
    private String MD5(String s) {
        if (s == null) return null;

        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("We need md5", e);
        }

        digest.update(s.getBytes());
        // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a digest
        // starting with byte 0x0a gives 31 chars, and the loop pads it back to 32.
        String hash = new BigInteger(1, digest.digest()).toString(16);
        while (hash.length() < 32) {
            hash = "0" + hash;
        }

        return hash;
    }
}
