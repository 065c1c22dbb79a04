/*
 * Converts between yyyy-MM-dd or yyyy-MM strings, epoch milliseconds and Calendar fields, and
 * computes month lengths, the weekday of the 1st, and day or month gaps. Each method builds its
 * own SimpleDateFormat, so nothing is shared between calls. Parsing methods catch any exception,
 * print it, and fall back to a default (0, 1, false or the input string) instead of throwing. All
 * parsing and formatting use the default time zone.
 */
package com.quavatra.yima.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
     * 获取这个月共有几天
     * @param year
     * @param month
     * @return
     */
    public static int getMonthDays(int year, int month) {
        // month is 0-based like Calendar.MONTH and is shifted to 1–12 so the cases read as
        // calendar months; e.g. month 1 becomes 2 and takes the February branch. Inputs outside
        // 0–11 fall through to -1.
        month++;
        switch (month) {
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
                // Gregorian leap rule: 2024 and 2000 give 29, 1900 gives 28.
                if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
                    return 29;
                } else {
                    return 28;
                }
        }

        return -1;
    }
	/**
	 * 获取当月第一天是星期几
	 * @param year
	 * @param month 0 <= month <= 11
	 * @return
	 */
	public static int getFirstDayWeek(int year,int month){
	    Calendar cal=Calendar.getInstance();
	    // Only year, month and day are set; the time fields keep the current time, which does not
	    // change the weekday. The result follows Calendar's numbering, 1 = SUNDAY through 7 =
	    // SATURDAY.
	    cal.set(year, month, 1);
	    return cal.get(Calendar.DAY_OF_WEEK);
	}
	/**
	 * 获取2个日期之间相差天数
	 * @param startTime 2012-10-16
	 * @param endTime 2012-10-10
	 * @return
	 */
	public static int getGapCount(String startTime, String endTime) {
        int gap = 0;

		try {
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
		    cal.setTime(formatter.parse(startTime));
		    // Both calendars are set to midnight so the millisecond difference divides into whole
		    // days.
		    cal.set( Calendar.HOUR_OF_DAY,0);
		    cal.set(Calendar.MINUTE, 0);
		    cal.set(Calendar.SECOND, 0);
		    cal.set(Calendar.MILLISECOND,0);

            Calendar des = Calendar.getInstance();
		    des.setTime(formatter.parse(endTime));
            des.set( Calendar.HOUR_OF_DAY,0);
            des.set(Calendar.MINUTE, 0);
            des.set(Calendar.SECOND, 0);
            des.set(Calendar.MILLISECOND,0);

		    // Result is end minus start, e.g. start 2012-10-16 and end 2012-10-10 give -6.
		    // Division truncates toward zero. A parse failure yields 1, not 0.
		    gap = (int) ((des.getTime().getTime()-cal.getTime().getTime()) / (1000 * 60 * 60* 24));
		} catch (Exception e) {
			gap = 1;
			e.printStackTrace();
		}

		return gap;
	}
	/**
	 * 获取2个日期之间相差月数
	 * @param startTime 2012-10-16
	 * @param endTime 2012-10-10
	 * @return
	 */
	public static int getGapMonthCount(String startTime, String endTime) {
		int gap = 0;

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
			Calendar cal = Calendar.getInstance();
			Calendar des = Calendar.getInstance();
		    cal.setTime(formatter.parse(startTime));
		    des.setTime(formatter.parse(endTime));
		    // Combines year and month differences: 2012-10 to 2013-02 gives 1*12 + (1 - 9) = 4. A
		    // parse failure yields 0.
		    int monthDiff = des.get(Calendar.MONTH)-cal.get(Calendar.MONTH);
		    int yearDiff=des.get(Calendar.YEAR)-cal.get(Calendar.YEAR);
		    gap=yearDiff*12+monthDiff;
		} catch (Exception e) {
			gap = 0;
			e.printStackTrace();
		}

		return gap;
	}
	/**
	 * 比较两个日期大小
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static boolean compareDate(String str1,String str2){
	    boolean flag = false;
	    try {
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			long time2 = format.parse(str2).getTime();
		    long time1 = format.parse(str1).getTime();
		    // True only when str1 is strictly later than str2; equal dates or a parse failure give
		    // false.
		    if ((time1 - time2)>0) {
		        flag = true;
		   }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return flag;
	}
	
	public static boolean compareDate1(String str1,String str2){
	    boolean flag = false;
	    try {
	    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			long time2 = format.parse(str2).getTime();
		    long time1 = format.parse(str1).getTime();
		    // Same as compareDate, but equal dates also give true.
		    if ((time1 - time2)>=0) {
		        flag = true;
		   }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return flag;
	}
	/**
	 * 取得某日期之后第几天日期
	 * @param date
	 * @return
	 */
	public static String getAfterDate(String date,int day){
		String str = date;
		
        try {
        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			long date1 = format.parse(date).getTime();
			
	        // Adds whole days as milliseconds; 24L makes the product long, so large day counts do
	        // not overflow int. E.g. 2012-10-16 plus 3 gives 2012-10-19. On a parse failure the
	        // input string is returned unchanged.
	        str = format.format(new Date(date1 + day * 24L * 60 * 60 * 1000));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return str;
	}
	/**
	 * 取得某日期之前第几天日期
	 * @param date
	 */
	public static String getBeforeDate(String date,int day){
		String str = date;
		
        try {
        	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			long date1 = format.parse(date).getTime();
			
	        // Mirror of getAfterDate; a negative day moves forward instead.
	        str = format.format(new Date(date1 - day * 24L * 60 * 60 * 1000));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return str;
	}
	/*
	 *日期转换成long
	 */
	public static long dateToLong(String date){
        /*  
        * 使用parse方法生成一个Date 
        */  
		try {
	        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			// Returns local midnight of that date in epoch milliseconds, or 0 when parsing fails.
			return sf.parse(date).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	/**
	 * 判断是否为同一天
	 * @param date1
	 * @return
	 */
	public static boolean isToday(Date date1){
		boolean bResult=false;
    	
    	try {
    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			
	    	String s1= format.format(new Date());
	    	String s2= format.format(date1);
	    	// Compares the formatted day strings, so any two instants on the same local calendar
	    	// day match.
	    	bResult=s1.equals(s2);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return bResult;
    }
	/*
	 *月份转换成long
	 */
	public static long monthToLong(String date){
        /*  
        * 使用parse方法生成一个Date 
        */  
		try {
	        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
			// Parses to local midnight on the first day of the month; 0 on failure.
			return sf.parse(date).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	/*
	 *long转换成日期
	 */
	public static String longToDate(long time){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		
		// A time of 0 formats the current moment instead of the epoch.
		if(time==0){
			return sf.format(System.currentTimeMillis());
		}
		
		return sf.format(time);
	}

    /*
	 *long转换成日期
	 */
    public static String longToDate2(long time){
        // No zero padding: 5 January 2013 prints as 2013-1-5.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-M-d");

        if(time==0){
            return sf.format(System.currentTimeMillis());
        }

        return sf.format(time);
    }
	/*
	 *long转换成日期
	 */
	public static String formatDate(long time){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Same 0-means-now rule, with the time of day down to seconds.
		if(time==0){
			return sf.format(System.currentTimeMillis());
		}
		
		return sf.format(time);
	}
	/*
	 *2013-10 => 2013-10
	 */
	public static String formatDate(String date){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
		
		// Round-trips through monthToLong to normalise the text, e.g. 2013-1 becomes 2013-01. An
		// unparsable string yields 0, which formats as the month of epoch 0 in the default time
		// zone.
		return sf.format(monthToLong(date));
	}
}
