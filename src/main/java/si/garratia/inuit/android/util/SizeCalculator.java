/*
 * Works out how far to shrink an image for an optional maximum box or target box, where zero marks
 * an unset dimension. prefferedSize picks the governing box. calculateInSampleSize turns that
 * choice into a power-of-two sample factor, and calculateImageSize turns it into an exact size.
 */
package si.garratia.inuit.android.util;

import android.graphics.Rect;
import android.util.Log;

public class SizeCalculator {
    private static final String LOG_TAG = "SizeCalculator";
    private static final boolean DEBUG = true;

    public static int calculateInSampleSize(int maxW, int maxH, int targetW, int targetH, int origW, int origH) {
        boolean isMaxPreffered = false;
        boolean isTargetPreffered = false;

        int powerOf2 = 1;
        int resultW = 0;
        int resultH = 0;
        int isPrefferedResult = prefferedSize(maxW, maxH, targetW, targetH);
        
        if (isPrefferedResult == 0) {
            isMaxPreffered = true;
        }
        if (isPrefferedResult == 1) {
            isTargetPreffered = true;
        }

        if (isMaxPreffered) {
            resultW = maxW;
            resultH = maxH;
        } else {
            if (isTargetPreffered) {
                resultW = targetW;
                resultH = targetH;
            }
        }

        // With no governing box, or with a zero source dimension, the factor stays at 1.
        if ((resultW != 0 || resultH != 0) && (origW != 0 && origH != 0)) {
            if (isMaxPreffered) {
                // For the maximum box, it keeps halving while either dimension is still at least
                // twice its nonzero bound. Example: 4000x3000 into 1000x1000 steps to 2, then 4,
                // then stops because 500 and 375 fall short.
                while ((origW / powerOf2) / 2 >= resultW && resultW > 0 ||
                        (origH / powerOf2) / 2 >= resultH && resultH > 0) {
                    powerOf2 *= 2;
                }
            } else {
                // For the target box, it halves only while both dimensions stay at or above the
                // target after halving. Example: 4000x3000 for 500x500 stops at 4, since 3000/4/2
                // is 375.
                while ((origW / powerOf2) / 2 >= resultW && (origH / powerOf2) / 2 >= resultH) {
                    powerOf2 *= 2;
                }
            }


            if (DEBUG) {
                if (powerOf2 > 1) {
                    Log.d(LOG_TAG, "calculateInSampleMaxSize power: " + powerOf2 + ", isMaxPreffered: " + isMaxPreffered);
                }
            }
        }
        return powerOf2;
    }


    /**
     * Returns 0 when a maximum is set and the target is absent or exceeds it in either dimension.
     * Returns 1 when a target is set and the maximum is absent or covers it in one dimension.
     * Otherwise, such as with all zeros, it returns -1.
     */
    public static int prefferedSize(int maxW, int maxH, int targetW, int targetH) {
        if ((maxW > 0 || maxH > 0) && ((targetW == 0 && targetH == 0) || (targetW > maxW || targetH > maxH))) {
            return 0;
        }

        if ((targetW > 0 || targetH > 0) && ((maxW == 0 && maxH == 0) || (maxW >= targetW || maxH >= targetH))) {
            return 1;
        }

        return -1;
    }

    public static Rect calculateImageSize(int maxW, int maxH, int targetW, int targetH, int origW, int origH) {
        double scale = 1.0;
        boolean isMaxPreffered = false;
        boolean isTargetPreffered = false;

        int resultW = origW;
        int resultH = origH;
        int isPrefferedResult = prefferedSize(maxW, maxH, targetW, targetH);
        if (isPrefferedResult == 0) {
            isMaxPreffered = true;
        }
        if (isPrefferedResult == 1) {
            isTargetPreffered = true;
        }

        if (isMaxPreffered) {
            resultW = maxW;
            resultH = maxH;
        } else {
            if (isTargetPreffered) {
                resultW = targetW;
                resultH = targetH;
            }
        }

        double scaleW = (double) resultW / (double) origW;
        double scaleH = (double) resultH / (double) origH;

        // A zero bound on one axis borrows the other axis's scale, which keeps the aspect ratio.
        if (scaleW == 0) {
            scaleW = scaleH;
        }

        if (scaleH == 0) {
            scaleH = scaleW;
        }

        // The minimum fits inside the maximum box: 4000x3000 into 1000x1000 gives 1000x750. The
        // maximum covers the target: 2000x1000 for 500x500 gives 1000x500.
        if (isMaxPreffered) {
            scale = Math.min(scaleW, scaleH);
        } else {
            if (isTargetPreffered) {
                scale = Math.max(scaleW, scaleH);
            }
        }

        resultW = (int) (origW * scale);
        resultH = (int) (origH * scale);

        if (DEBUG) {
            Log.d(LOG_TAG, "max size: " + maxW + ", " + maxH + ", target size: " + targetW + ", " + targetH + " new: " + resultW + ", " + resultH + ", orig size: " + origW + ", " + origH);
        }

        return new Rect(0, 0, resultW, resultH);
    }
}
