/*
 * Checks that a response's range header starts at the byte offset the request asked for, by
 * reading the digits right after the "bytes " prefix.
 */
package si.garratia.inuit.android.util;

import si.garratia.inuit.android.log.Logger;

public class RequestUtil {

    public static boolean isValidContentRange(long requestRangeFrom, String responseRangeHeader) {
        boolean valid = false;
        int beginFrom = responseRangeHeader.indexOf("bytes ");

        // The +6 skips "bytes " and requires at least one character after it. Example: "bytes
        // 100-199/1000" with from 100 collects "100", so the result is true.
        if (beginFrom >= 0 && (beginFrom + 6) < responseRangeHeader.length()) {
            StringBuilder sb = new StringBuilder();
            String str = responseRangeHeader.substring(beginFrom + 6);

            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (!Character.isDigit(c)) {
                    break;
                }
                sb.append(c);
            }

            if (sb.length() > 0) {
                try {
                    long serverRangeBegin = Long.parseLong(sb.toString());
                    valid = (requestRangeFrom == serverRangeBegin);
                } catch (NumberFormatException e) {
                    Logger.d(e.toString());
                }
            }
        }
        
        return valid;
    }
}
