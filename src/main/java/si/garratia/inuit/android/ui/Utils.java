package si.garratia.inuit.android.ui;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Converts density independent pixels to screen pixels.
     */
    public static int pixFromDip(int dip, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dip * density);
    }

    /**
     * Creates a hash of the given string, usable as a file name (hex encoded MD5).
     */
    public static String createHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
