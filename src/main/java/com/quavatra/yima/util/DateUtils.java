/*
 * Converts between "yyyy-MM-dd" or "yyyy-MM" strings, epoch milliseconds and calendar values,
 * using a fresh SimpleDateFormat or Calendar in the default time zone on each call. The parsing
 * helpers return 0 on failure, and formatDate and formatDateShort read 0 as the current time.
 * daysBetween returns 1 on failure. Month arguments to firstDayOfWeek and daysInMonth are
 * zero-based.
 */
package com.quavatra.yima.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Parses to local midnight of that day; a null or unparseable string prints the stack trace
     * and yields 0L. Lenient parsing rolls fields over, so "2020-13-01" becomes 2021-01-01.
     */
    public static long parseDateToMillis(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(dateStr);
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    public static long parseMonthToMillis(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            Date date = sdf.parse(dateStr);
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Normalizes by parsing and formatting again, so "2020-1" becomes "2020-01". An unparseable
     * string turns into the month of instant 0 in local time, because parseMonthToMillis returns
     * 0.
     */
    public static String formatMonth(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        return sdf.format(parseMonthToMillis(dateStr));
    }

    /**
     * month is zero-based as Calendar expects, and the result runs from Calendar.SUNDAY (1) to
     * SATURDAY (7). Year 2024 with month 0 gives 2, because 1 January 2024 was a Monday.
     */
    public static int firstDayOfWeek(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);

        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Negative when dateEnd is before dateBegin; returns 1 when either string fails to parse.
     */
    public static int daysBetween(String dateBegin, String dateEnd) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Calendar calst = Calendar.getInstance();
            java.util.Calendar caled = Calendar.getInstance();
            calst.setTime(sdf.parse(dateBegin));
            calst.set(Calendar.HOUR_OF_DAY, 0);
            calst.set(Calendar.MINUTE, 0);
            calst.set(Calendar.SECOND, 0);
            calst.set(Calendar.MILLISECOND, 0);
            caled.setTime(sdf.parse(dateEnd));
            caled.set(Calendar.HOUR_OF_DAY, 0);
            caled.set(Calendar.MINUTE, 0);
            caled.set(Calendar.SECOND, 0);
            caled.set(Calendar.MILLISECOND, 0);
            long mss = caled.getTime().getTime() - calst.getTime().getTime();
            // One day is 86,400,000 ms, so "2020-01-01" to "2020-01-31" gives 30. Rounding keeps a
            // day that a daylight-saving change made 23 or 25 hours long a whole day.
            return (int) Math.round(mss / (1000.0 * 60 * 60 * 24));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * month_0 is zero-based, so 1 means February. Leap years follow the Gregorian rule: 2024 and
     * 2000 give 29, 1900 gives 28. Values outside 0..11 return -1.
     */
    public static int daysInMonth(final int year, final int month_0) {
        switch (month_0 + 1) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            return 31;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        case 2:
            if ((0 == year % 4 && 0 != year % 100) || 0 == year % 400) {
                return 29;
            } else {
                return 28;
            }

        default:
            break;
        }
        return -1;
    }
    
    /**
     * 0 stands for now, so formatDate(0) prints today's date rather than the epoch date.
     */
    public static String formatDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (0 == date) {
            return sdf.format(System.currentTimeMillis());
        }
        
        return sdf.format(date);
    }
    
    /**
     * Same as formatDate but without zero padding, for example "2024-3-5" instead of "2024-03-05".
     */
    public static String formatDateShort(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        if (0 == date) {
            return sdf.format(System.currentTimeMillis());
        }
        
        return sdf.format(date);
    }

}
