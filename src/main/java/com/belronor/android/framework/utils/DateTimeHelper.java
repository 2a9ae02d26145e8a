package com.belronor.android.framework.utils;

import android.content.Context;
import android.text.format.DateFormat;

/** Date and time formatting that follows the device's 12/24-hour choice. */
public final class DateTimeHelper {

    private DateTimeHelper() {
    }

    /** The pattern of the 24-hour resource when the device uses 24-hour time, else the 12-hour one. */
    public static String chooseFormat(int pattern12ResId, int pattern24ResId, Context context) {
        return context.getString(DateFormat.is24HourFormat(context) ? pattern24ResId : pattern12ResId);
    }
}
