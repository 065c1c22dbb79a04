/*
 * Stores one RhythmRecord per period day in the ORM table, mirrors each write to CloudUploader,
 * and measures day distances for the month calendar. loadMonthRecords fills recordCache per year
 * and month with a window of stored records plus one predicted record. daysSinceLastRecord,
 * nearestRecordOffset and countRecordedDaysFrom measure against that cached list. generateRecords
 * and initRecords write or delete records and remember them in pendingRecords with syncMode;
 * commitPendingRecords later replays the opposite action on that list. Every writer clears
 * recordCache, and MonthDateView.calendar is shared and moved by several methods, so callers set
 * it again after any call that may move it.
 */
package com.quavatra.yima.view;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.activity.ui.NewRhythmView;
import com.quavatra.yima.db.BaseOrmModel;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.sync.CloudUploader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RhythmRecordManager {


    /**
     * Records written or deleted by the last generateRecords or initRecords call;
     * commitPendingRecords acts on this list, and only those two methods clear it.
     */
    private static ArrayList<RhythmRecord> pendingRecords = new ArrayList<>();
    /**
     * 0 when pendingRecords were created, so commitPendingRecords deletes them; 1 when they were
     * deleted, so commitPendingRecords writes them back.
     */
    private static int syncMode = 0;
    /**
     * The L on the last factor makes the product a long of 86,400,000, so i * DAY_MILLIS in the
     * loops stays long for any day count.
     */
    public static long DAY_MILLIS = 1000 * 60 * 60 * 24L;
    /**
     * Keyed by the year followed by the 0-based month with no separator; holds loadMonthRecords
     * results including the appended prediction.
     */
    public static HashMap<String, List<RhythmRecord>> recordCache = new HashMap<>();// 姨妈数据
    /**
     * Earliest stored record, fetched once and then kept; daysSinceLastRecord reads it only when
     * loadMonthRecords gives no list.
     */
    private static RhythmRecord firstRecord;
    /**
     * Set by loadMonthRecords when the table is empty and reset by every method that writes a
     * record; while true, daysSinceLastRecord answers 100 without a query.
     */
    public static boolean noRecordsFlag = false;// 没有任何姨妈记录

    /**
     * 查询距离年，月，日距离上次姨妈记录的天数,正数，负数，0
     */
    public static int daysSinceLastRecord(int year, int month, int day) {

        // Result is 0 when a record falls on the date, otherwise the distance to the nearest later
        // record (floored as below), or 99 when none is closer; records before the date never
        // change days.
        int days = 99;
        // 返回超过99天，隐藏预测
        if (noRecordsFlag) {
            return 100;
        }
        // This call also moves MonthDateView.calendar, which is why the calendar is set again
        // before any time is read from it.
        List<RhythmRecord> records = loadMonthRecords(year, month);
        // null comes from an empty table or a failed query; otherwise the list holds at least the
        // appended prediction.
        if (records == null || records.size() == 0) {
            if (firstRecord == null) {
                try {
                    QueryBuilder builder = OrmUtils.prepareBuilder(RhythmRecord.class);
                    // Ascending order with limit 1 yields the oldest record.
                    builder.orderBy("record_time", true);
                    builder.limit(1L);
                    List<RhythmRecord> list = builder.query();
                    if (list != null && list.size() > 0) {
                        firstRecord = list.get(0);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            MonthDateView.calendar.set(year, month, day, 10, 1, 1);
            // Dates after the first-ever record get 99; dates on or before it, or when no record
            // was found, get 100.
            if (firstRecord != null && MonthDateView.calendar.getTimeInMillis() > firstRecord.record_time) {
                return 99;
            }
            return 100;
        }
        // 查找离时间最近的一次姨妈记录的差
        MonthDateView.calendar.set(year, month, day, 10, 1, 1);

        // Records are stored at 10:01:01.000 while the calendar keeps its leftover milliseconds,
        // so a same-day record differs by under one second and floors to 0.
        long daySelect = MonthDateView.calendar.getTimeInMillis();
        for (int i = 0; i < records.size(); i++) {
            RhythmRecord r = records.get(i);
            long dayRecord = r.record_time;
            long dif = daySelect - dayRecord;
            double temp = dif / (double) DAY_MILLIS;
            // Negative differences are pushed one more day down before flooring: a record exactly
            // one day after the date gives -1 - 1 = -2, and one half a day after gives -1.5,
            // floored to -2.
            if (temp < 0) {
                temp = temp - 1;
            }// temp 上一次记录 1.8 lastdays: 1
            int lastdays = (int) Math.floor(temp);

            // 同一天
            if (lastdays == 0) {
                days = 0;
                return days;
            } else if (Math.abs(lastdays) < Math.abs(days)) {
                if (lastdays < 0) {
                    days = lastdays;// 取天数最小的值
                }
            }
        }
        // abs turns the kept negative distance into a positive count.
        return Math.abs(days);
    }

    /**
     * 提交自定义日期
     */
    public static void commitPendingRecords(NewRhythmView view) {

        // Mode 0 deletes each pending record by exact record_time locally and through
        // CloudUploader; mode 1 writes each one back and uploads it.
        if (syncMode == 0) {
            for (int i = 0; i < pendingRecords.size(); i++) {
                final RhythmRecord rr = pendingRecords.get(i);

                DeleteBuilder<BaseOrmModel, Integer> builder = OrmUtils.deleteBuilderOf(RhythmRecord.class);
                try {
                    builder.where().eq("record_time", rr.record_time);
                    builder.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                CloudUploader.deleteRecord(rr);
            }
        } else {
            // One selector map is reused; put replaces the record_time key on each pass, so each
            // createOrUpdate gets the current record's time.
            HashMap<String, Object> selector = new HashMap<>();
            for (int i = 0; i < pendingRecords.size(); i++) {
                RhythmRecord r = pendingRecords.get(i);
                selector.put("record_time", r.record_time);

                OrmUtils.createOrUpdate(r, selector);
                CloudUploader.uploadRecord(r);
            }
        }
        // Cleared even when this call only deleted records; the next loadMonthRecords sets it
        // again if the table ended up empty.
        noRecordsFlag = false;
        // Drops every cached month so later loadMonthRecords calls query the table instead of
        // returning lists from before this change.
        recordCache.clear();
        view.monthView.loadRhythmRecord();
        view.monthView.postInvalidate();
    }

    /**
     * 自定义显示日期
     */
    public static void generateRecords(int year, int month, int day, int len, NewRhythmView view) {

        // 初始化自定义数据
        if (TextUtils.isEmpty(PrefsHelper.getString("RHYTHM"))) {
            // With no saved cycle, seeds RHYTHM with a start 5 days before the chosen date, a
            // 28-day cycle and a 5-day period: day 3 of month index 5 becomes day 29 of month
            // index 4, stored as month=5.
            MonthDateView.calendar.set(Calendar.YEAR, year);
            MonthDateView.calendar.set(Calendar.MONTH, month);
            MonthDateView.calendar.set(Calendar.DAY_OF_MONTH, day);
            MonthDateView.calendar.add(Calendar.DAY_OF_MONTH, -5);
            // Fields are read back by index here and in getPeriodLength: index 3 is yjtime, index 4
            // is xjq. Month is stored 1-based.
            String _rhythm = "year=" + MonthDateView.calendar.get(Calendar.YEAR)
                    + "&month=" + (MonthDateView.calendar.get(Calendar.MONTH) + 1)
                    + "&day=" + MonthDateView.calendar.get(Calendar.DAY_OF_MONTH) + "&yjtime=" + 28 + "&xjq=" + 5;
            PrefsHelper.putString("RHYTHM", _rhythm);

            // Parses the string just built and pushes cycle length, period length and the 1-based
            // start date to monthView.
            String[] lines = _rhythm.split("&");
            int rhythmYear = Integer.parseInt(lines[0].split("=")[1]);
            int rhythmMonth = Integer.parseInt(lines[1].split("=")[1]);
            int rhythmDay = Integer.parseInt(lines[2].split("=")[1]);
            int yjq = Integer.parseInt(lines[3].split("=")[1]);
            int xjq = Integer.parseInt(lines[4].split("=")[1]);
            view.monthView.setNoRhythmData(false);
            view.monthView.setRhythmData(yjq, xjq, rhythmYear, rhythmMonth, rhythmDay);
        }

        // Computed before the calendar is set below, since countRecordedDaysFrom moves the shared
        // calendar.
        int numDays = countRecordedDaysFrom(year, month, day);
        HashMap<String, Object> selector = new HashMap<>();
        MonthDateView.calendar.set(year, month, day, 10, 1, 1);
        pendingRecords.clear();
        // len 0 deletes the run of consecutive recorded days starting at the chosen date: records
        // on day, day+1 and day+2 but not day+3 give numDays 3, so those three are deleted.
        if (len == 0) {
            syncMode = 1;// 同步和反同步

            for (int i = 0; i < numDays; i++) {
                RhythmRecord record = new RhythmRecord();
                record.record_time = MonthDateView.calendar.getTimeInMillis() + i * DAY_MILLIS;
                // Calendar.set(y, m, d, h, min, s) leaves milliseconds untouched; truncating to
                // whole seconds makes the same date always give the same record_time, so eq
                // lookups match.
                record.record_time = (record.record_time / 1000L) * 1000L;

                DeleteBuilder<BaseOrmModel, Integer> builder = OrmUtils.deleteBuilderOf(RhythmRecord.class);
                try {
                    builder.where().eq("record_time", record.record_time);
                    builder.delete();
                    // Added only when the local delete did not throw, so commitPendingRecords
                    // restores only rows that were removed; the cloud delete runs either way.
                    pendingRecords.add(record);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                CloudUploader.deleteRecord(record);
            }
        } else {
            // 有记录，和无记录表机制
            syncMode = 0;
            // Any other len writes len records ending on the chosen date and going back: len 3 on
            // day 10 writes days 10, 9 and 8.
            for (int i = 0; i < len; i++) {
                RhythmRecord record = new RhythmRecord();
                record.record_time = MonthDateView.calendar.getTimeInMillis() - i * DAY_MILLIS;
                record.record_time = (record.record_time / 1000L) * 1000L;

                selector.put("record_time", record.record_time);

                OrmUtils.createOrUpdate(record, selector);
                noRecordsFlag = false;
                pendingRecords.add(record);

                CloudUploader.uploadRecord(record);
            }

        }

        recordCache.clear();
        view.monthView.loadRhythmRecord();
        view.monthView.postInvalidate();
    }

    /**
     * 经期天数
     */
    public static int getPeriodLength() {
        // Reads field index 4 of RHYTHM; a string with fewer than five &-separated fields gives 5,
        // and an empty string splits into one field and so also gives 5.
        String rhythm = PrefsHelper.getString("RHYTHM");
        String[] fields = rhythm.split("&");
        int xjq = 5;
        if (fields.length >= 5) {
            xjq = Integer.parseInt(fields[4].split("=")[1]);
        }
        return xjq;
    }

    /**
     * 报表，读年份月份的数据
     */
    public static List<RhythmRecord> loadMonthRecords(int year, int month) {
        // A cache hit returns the very list stored below, prediction included, without querying.
        List<RhythmRecord> cacheRecords = recordCache.get("" + year + month);
        if (cacheRecords != null) {
            return cacheRecords;
        }

        // An empty table sets noRecordsFlag and returns null without caching; a failed count
        // leaves count 0 and takes the same path.
        long count = 0;
        try {
            count = OrmUtils.prepareBuilder(RhythmRecord.class).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (count == 0) {
            noRecordsFlag = true;
            return null;
        }

        try {
            // Writes into the shared MonthDateView.calendar rather than a copy.
            Calendar cl = MonthDateView.calendar;
            cl.set(Calendar.YEAR, year);
            cl.set(Calendar.MONTH, month);
            cl.set(Calendar.DAY_OF_MONTH, 1);
            cl.set(Calendar.HOUR_OF_DAY, 8);
            cl.set(Calendar.MINUTE, 0);
            cl.set(Calendar.SECOND, 0);
            // min is the 1st of the month at 08:00 and max the 1st of the next month at 08:00;
            // December (11) rolls to January of the next year.
            long min = cl.getTimeInMillis();
            if (month == 11) {
                cl.set(Calendar.YEAR, cl.get(Calendar.YEAR) + 1);
                cl.set(Calendar.MONTH, 0);
            } else {
                cl.set(Calendar.YEAR, cl.get(Calendar.YEAR));
                cl.set(Calendar.MONTH, cl.get(Calendar.MONTH) + 1);
            }
            cl.set(Calendar.HOUR_OF_DAY, 8);
            cl.set(Calendar.MINUTE, 0);
            cl.set(Calendar.SECOND, 0);
            long max = cl.getTimeInMillis();
            QueryBuilder builder = OrmUtils.prepareBuilder(RhythmRecord.class);
            // 查询某个时间范围
            builder.orderBy("record_time", true);
            int marginDays = 30;
            // Window runs from 30 days before the 1st of the month (08:00) to 30 days after the
            // 1st of the next month, so distances to records just outside the month can be
            // measured, e.g. when countRecordedDaysFrom walks past the month end.
            long min2 = min - marginDays * RhythmRecordManager.DAY_MILLIS;
            builder.where().between("record_time", min2, max + marginDays * RhythmRecordManager.DAY_MILLIS);
            List<RhythmRecord> queryResult = builder.query();

            if (queryResult == null) {
                queryResult = new ArrayList<>();
            }
            // Cached before the prediction is added, but it is the same list object, so the cached
            // list also ends with the prediction and a hit never adds a second one.
            recordCache.put("" + year + month, queryResult);
            // The last element is the predicted next period, not a stored row, so the distance
            // methods count it like any record.
            queryResult.add(MonthDateView.getNextRhythm());//姨妈预测
            return queryResult;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 指定日期之后连续为经期的天数，最多100天
     */
    private static int countRecordedDaysFrom(int year, int month, int day) {
        int num = 0;
        int xjq = 0;
        // Probes day+1, day+2 and so on while daysSinceLastRecord returns 0 and stops at the first
        // day without a record or at 100, returning that offset; every probe uses the same year
        // and month cache.
        while (xjq == 0 && num < 100) {
            num++;
            xjq = daysSinceLastRecord(year, month, day + num);
        }

        return num;
    }

    /**
     * Signed distance to the nearest record, prediction included: 0 on the date, positive when the
     * nearest is earlier, negative when later (one extra day lower, as in daysSinceLastRecord),
     * 100 with no list; unlike daysSinceLastRecord it keeps earlier records and skips the
     * noRecordsFlag check.
     */
    public static int nearestRecordOffset(int year, int month, int day) {
        List<RhythmRecord> records = loadMonthRecords(year, month);
        int _days = 100;
        if (records == null || records.size() == 0) {
            return _days;
        }

        // 查找离时间最近的一次姨妈记录的差
        MonthDateView.calendar.set(year, month, day, 10, 1, 1);

        long daySelect = MonthDateView.calendar.getTimeInMillis();
        for (int i = 0; i < records.size(); i++) {
            RhythmRecord r = records.get(i);
            long dayRecord = r.record_time;
            long dif = daySelect - dayRecord;

            double temp = dif / (double) DAY_MILLIS;
            if (temp < 0) {
                temp = temp - 1;
            }// temp 上一次记录 1.8 lastdays: 1
            int lastdays = (int) Math.floor(temp);

            // 同一天
            if (lastdays == 0) {
                _days = 0;
                return _days;
            } else if (Math.abs(lastdays) < Math.abs(_days)) {
                _days = lastdays;// 取天数最小的值
            }
        }
        return _days;
    }

    /**
     * 从指定时间起写入连续几天的记录
     */
    public static void createRecordsFrom(long lastdate, int numDays) {
        // Upserts numDays records from lastdate without uploading, filling pendingRecords or
        // refreshing a view.
        HashMap<String, Object> selector = new HashMap<>();
        for (int i = 0; i < numDays; i++) {
            RhythmRecord r = new RhythmRecord();
            r.record_time = lastdate + i * DAY_MILLIS;
            r.record_time = (r.record_time / 1000L) * 1000L;

            selector.put("record_time", r.record_time);

            OrmUtils.createOrUpdate(r, selector);
            noRecordsFlag = false;

        }
        recordCache.clear();
    }

    /**
     * 从指定日期起写入一个经期的记录，遇到已有记录时停止
     */
    public static void initRecords(int year, int month, int day, NewRhythmView view) {

        // Seeds RHYTHM with the chosen date itself as the cycle start, unlike generateRecords,
        // which uses 5 days earlier.
        if (TextUtils.isEmpty(PrefsHelper.getString("RHYTHM"))) {
            String _rhythm = "year=" + year
                    + "&month=" + (month + 1)
                    + "&day=" + day + "&yjtime=" + 28 + "&xjq=" + 5;
            PrefsHelper.putString("RHYTHM", _rhythm);

            String[] lines = _rhythm.split("&");
            int rhythmYear = Integer.parseInt(lines[0].split("=")[1]);
            int rhythmMonth = Integer.parseInt(lines[1].split("=")[1]);
            // The parsed day equals the chosen day, so the calendar below still starts on it.
            day = Integer.parseInt(lines[2].split("=")[1]);
            int yjq = Integer.parseInt(lines[3].split("=")[1]);
            int xjq = Integer.parseInt(lines[4].split("=")[1]);
            view.monthView.setNoRhythmData(false);
            view.monthView.setRhythmData(yjq, xjq, rhythmYear, rhythmMonth, day);
        }

        MonthDateView.calendar.set(year, month, day, 10, 1, 1);

        HashMap<String, Object> selector = new HashMap<>();
        // Marks the pending list as created records, so commitPendingRecords deletes them.
        syncMode = 0;
        pendingRecords.clear();
        // getPeriodLength re-reads RHYTHM on each pass; a freshly seeded string gives 5.
        for (int i = 0; i < getPeriodLength(); i++) {
            RhythmRecord r = new RhythmRecord();
            r.record_time = MonthDateView.calendar.getTimeInMillis() + i * DAY_MILLIS;
            r.record_time = (r.record_time / 1000L) * 1000L;

            selector.put("record_time", r.record_time);

            try {
                QueryBuilder builder = OrmUtils.prepareBuilder(RhythmRecord.class);
                Where<BaseOrmModel, Integer> where = builder.where();
                where.eq("record_time", r.record_time);
                long count = where.countOf();

                // Stops at the first day that already has a record, so only the days before it are
                // written; if the count query throws, the day is written anyway.
                if (count > 0) {
                    break;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            OrmUtils.createOrUpdate(r, selector);
            noRecordsFlag = false;

            CloudUploader.uploadRecord(r);
            pendingRecords.add(r);
        }
        recordCache.clear();
        view.monthView.loadRhythmRecord();
        view.monthView.postInvalidate();
    }


}
