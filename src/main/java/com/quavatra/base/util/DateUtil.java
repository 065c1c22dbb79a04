/*
 * Formats a millisecond timestamp as a day string in the device's default time zone.
 */
package com.quavatra.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** yyyy-MM-dd */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }
}
