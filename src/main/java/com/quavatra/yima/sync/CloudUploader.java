/*
 * Pushes local rows to the cloud tables and keeps each local row pointing at its cloud object.
 * Each batch upload selects rows whose uploaded flag is false, builds one AVObject per row in the
 * same order and saves the batch in the background. It then writes each returned objectId back
 * into the row at the same index. When a batch of records, days or weights fails with code 137,
 * the code looks up existing cloud objects by user and date or time and reuses their ids. Uploads
 * are skipped unless CloudSyncManager reports a login.
 */
package com.quavatra.yima.sync;

import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.util.KeyValueSync;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudUploader {
    /**
     * Table names are built from the simple class names, so renaming a model class changes the
     * cloud table it reads and writes; CloudSyncManager uses these same constants for download and
     * delete.
     */
    public static final String dateTable = ("dayima_" + DateModel.class.getSimpleName());
    public static final String historyTable = ("dayima_" + HistoryModel.class.getSimpleName());
    public static final String recordTable = ("dayima_" + RhythmRecord.class.getSimpleName());
    public static final String weightTable = ("dayima_" + YimaWeightModel.class.getSimpleName());

    /**
     * Uploads one record as a new cloud object. On success it stores the returned objectId and the
     * flag, saving with _id as the match value so the existing local row is updated. On failure
     * nothing is written, and a row still flagged false is picked up again by uploadRhythmRecords.
     */
    public static void uploadRecord(final RhythmRecord rhythmRecord) {
        if (CloudSyncManager.getInstance().isLoggedIn()) {
            final AVObject object = new AVObject(recordTable);
            object.put("record_time", rhythmRecord.record_time);
            object.put("id", rhythmRecord._id);
            // The cloud copy is written with hasUpLoaded true before the save finishes; the local
            // flag changes only in the callback.
            object.put("hasUpLoaded", true);
            object.put("userid", CloudSyncManager.getInstance().getOpenId());
            object.saveInBackground(new SaveCallback() {
                public void done(AVException e) {
                    if (e == null) {
                        rhythmRecord.hasUpLoaded = true;
                        rhythmRecord.objectId = object.getObjectId();
                        HashMap<String, Object> values = new HashMap();
                        values.put("_id", rhythmRecord._id);
                        OrmUtils.saveOne(rhythmRecord, values);
                    }
                }
            });
        }
    }

    public static void deleteRecord(RhythmRecord rhythmRecord) {
        // This checks only for a non-empty openid rather than isLoggedIn.
        if (!TextUtils.isEmpty(CloudSyncManager.getInstance().getOpenId())) {
            try {
                AVObject object = new AVObject(recordTable);
                object.setObjectId(rhythmRecord.objectId);
                // A record without an objectId never reached the cloud, so no delete is requested;
                // deleteEventually lets the SDK send the delete later if it cannot be sent now.
                if (!TextUtils.isEmpty(rhythmRecord.objectId)) {
                    object.deleteEventually();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the day, weight and history tables one after another from the calling thread, each
     * as one batch of unflagged rows. Day and weight batches are capped at 100 rows, so any
     * further unsynced rows wait for later calls. One catch covers the whole method, so an
     * exception in an earlier table's local query skips the tables after it.
     */
    private static void uploadUnsynced(){
        if (CloudSyncManager.getInstance().isLoggedIn()) {
            try {
                QueryBuilder preparedQueryBuilder = OrmUtils.prepareBuilder(DateModel.class);
                preparedQueryBuilder.limit(100L);
                Where where = preparedQueryBuilder.where();
                where.eq("i_hasUpLoaded", false);
                final List<DateModel> queryRecord = where.query();
                List<AVObject> dateCloudList = new ArrayList();
                if (queryRecord != null) {
                    for (int i = 0; i < queryRecord.size(); i++) {
                        DateModel dateModel = queryRecord.get(i);
                        // This flag is set only on the in-memory row; the database row stays
                        // unflagged until a callback saves it.
                        dateModel.i_hasUpLoaded = true;
                        AVObject parseObject;
                        if (TextUtils.isEmpty(dateModel.j_objectId)) {
                            parseObject = new AVObject(dateTable);
                        } else {
                            // createWithoutData points the object at the existing cloud id, so
                            // saving it updates that object instead of creating another.
                            parseObject = AVObject.createWithoutData(dateTable, dateModel.j_objectId);
                        }
                        parseObject.put("a_dateStr", dateModel.a_dateStr);
                        parseObject.put("b_rhythm_start", dateModel.b_rhythm_start);
                        parseObject.put("c_rhythm_end", dateModel.c_rhythm_end);
                        parseObject.put("d_love", dateModel.d_love);
                        parseObject.put("e_dictionary", dateModel.e_dictionary);
                        parseObject.put("f_enjoy", dateModel.f_enjoy);
                        parseObject.put("id", dateModel._id);
                        parseObject.put("g_ills", dateModel.g_ills);
                        parseObject.put("hasUpLoaded", true);
                        parseObject.put("h_amount", dateModel.h_amount);
                        // userid ties each cloud row to the account; the downloads and the 137
                        // lookups filter on the same field.
                        parseObject.put("userid", CloudSyncManager.getInstance().getOpenId());
                        dateCloudList.add(parseObject);
                    }
                }
                Log.e("cloudsync", "DateModel size = " + dateCloudList.size());
                if (dateCloudList.size() > 0) {
                    // queryRecord and dateCloudList are built in the same order. The write-back
                    // relies on this: position i of one belongs to position i of the other.
                    AVObject.saveAllInBackground(dateCloudList, new SaveCallback() {
                        public void done(AVException e) {
                            if (e != null) {
                                Log.e("cloudsync", "DateModel AVException = " + e.getMessage());
                            }
                            // On success every row takes the id of the object at the same index
                            // and is saved with a_dateStr as the match value. On any failure other
                            // than 137 nothing is written back, so the rows stay unflagged in the
                            // database and are sent again next run.
                            int i = 0;
                            if (e == null) {
                                while (i < queryRecord.size()) {
                                    DateModel dateModel = queryRecord.get(i);
                                    dateModel.j_objectId = dateCloudList.get(i).getObjectId();
                                    dateModel.i_hasUpLoaded = true;
                                    HashMap<String, Object> values = new HashMap();
                                    values.put("a_dateStr", dateModel.a_dateStr);
                                    OrmUtils.saveOne(dateModel, values);
                                    i++;
                                }
                            } else if (e.getCode()==137) {
                                // the objects already exist in the cloud: look them up and reuse their ids
                                List arrayList = new ArrayList();
                                // i is still 0 here because the success loop did not run, so every
                                // unsynced row gets its own query.
                                while (i < queryRecord.size()) {
                                    // Each query matches the user and one row's date, and
                                    // AVQuery.or joins them into one request. For three rows dated
                                    // d1, d2 and d3, it asks for (user and d1) or (user and d2) or
                                    // (user and d3).
                                    AVQuery query = new AVQuery(CloudUploader.dateTable);
                                    query.whereEqualTo("userid", CloudSyncManager.getInstance().getOpenId());
                                    query.whereEqualTo("a_dateStr", queryRecord.get(i).a_dateStr);
                                    arrayList.add(query);
                                    i++;
                                }
                                AVQuery.or(arrayList).findInBackground(new FindCallback<AVObject>() {
                                    public void done(List<AVObject> list, AVException e) {
                                        // Each found id is copied to the row with the same
                                        // a_dateStr, whatever order the lookup returns.
                                        if (!(e != null || list == null)) {
                                            for (int i = 0; i < list.size(); i++) {
                                                for (int j = 0; j < queryRecord.size(); j++) {
                                                    if (TextUtils.equals(queryRecord.get(j).a_dateStr, list.get(i).getString("a_dateStr"))) {
                                                        // Only the AVObject in dateCloudList receives the
                                                        // found id here; the local row is updated in the
                                                        // loop below. Two rows with the same date would both
                                                        // get the same id.
                                                        dateCloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                    }
                                                }
                                            }
                                        }
                                        // A row is flagged as uploaded only when its cloud object
                                        // has an id, saved now or found; the others stay unflagged
                                        // and are sent again on the next run.
                                        for (int i2 = 0; i2 < queryRecord.size(); i2++) {
                                            DateModel dateModel = queryRecord.get(i2);
                                            if (TextUtils.isEmpty(dateCloudList.get(i2).getObjectId())) continue;
                                            dateModel.j_objectId = dateCloudList.get(i2).getObjectId();
                                            dateModel.i_hasUpLoaded = true;
                                            HashMap<String, Object> values = new HashMap();
                                            values.put("a_dateStr", dateModel.a_dateStr);
                                            OrmUtils.saveOne(dateModel, values);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                // The weight upload starts as soon as the day batch is handed to the background,
                // without waiting for its callback.
                QueryBuilder preparedQueryBuilder2 = OrmUtils.prepareBuilder(YimaWeightModel.class);
                preparedQueryBuilder2.limit(100L);
                Where where2 = preparedQueryBuilder2.where();
                // Each model has its own flag column: i_hasUpLoaded for days, c_hasUpLoaded for
                // weights, e_hasUpLoaded for history and hasUpLoaded for records.
                where2.eq("c_hasUpLoaded", false);
                final List<YimaWeightModel> weightModels = where2.query();
                final List<AVObject> weightCloudList = new ArrayList();
                if (weightModels != null) {
                    for (int i3 = 0; i3 < weightModels.size(); i3++) {
                        YimaWeightModel yimaWeightModel = weightModels.get(i3);
                        yimaWeightModel.c_hasUpLoaded = true;
                        AVObject parseObject;
                        if (TextUtils.isEmpty(yimaWeightModel.d_objectId)) {
                            parseObject = new AVObject(weightTable);
                        } else {
                            parseObject = AVObject.createWithoutData(weightTable, yimaWeightModel.d_objectId);
                        }
                        parseObject.put("a_dateStr", yimaWeightModel.a_dateStr);
                        parseObject.put("id", yimaWeightModel._id);
                        parseObject.put("hasUpLoaded", true);
                        parseObject.put("b_weight", yimaWeightModel.b_weight);
                        parseObject.put("userid", CloudSyncManager.getInstance().getOpenId());
                        weightCloudList.add(parseObject);
                    }
                }
                Log.e("cloudsync", "weightCloudList size = " + weightCloudList.size());
                if (weightCloudList.size() > 0) {
                    AVObject.saveAllInBackground(weightCloudList, new SaveCallback() {
                        public void done(AVException e) {
                            if (e != null) {
                                Log.e("cloudsync", "YimaWeightModel AVException = " + e.getMessage());
                            }
                            int i = 0;
                            if (e == null) {
                                while (i < weightModels.size()) {
                                    YimaWeightModel yimaWeightModel = weightModels.get(i);
                                    // Uses the same index pairing as the day upload:
                                    // weightModels[i] takes the id of weightCloudList[i] and is
                                    // saved with a_dateStr as the match value.
                                    yimaWeightModel.d_objectId = weightCloudList.get(i).getObjectId();
                                    yimaWeightModel.c_hasUpLoaded = true;
                                    HashMap<String, Object> values = new HashMap();
                                    values.put("a_dateStr", yimaWeightModel.a_dateStr);
                                    OrmUtils.saveOne(yimaWeightModel, values);
                                    i++;
                                }
                            } else if (e.getCode()==137) {
                                // The lookup is by user and a_dateStr, as for the day table; again
                                // i starts at 0, so every row gets a query.
                                List arrayList = new ArrayList();
                                while (i < weightModels.size()) {
                                    AVQuery query = new AVQuery(CloudUploader.weightTable);
                                    query.whereEqualTo("userid", CloudSyncManager.getInstance().getOpenId());
                                    query.whereEqualTo("a_dateStr", weightModels.get(i).a_dateStr);
                                    arrayList.add(query);
                                    i++;
                                }
                                AVQuery.or(arrayList).findInBackground(new FindCallback<AVObject>() {
                                    public void done(List<AVObject> list, AVException e) {
                                        if (!(e != null || list == null)) {
                                            for (int i = 0; i < list.size(); i++) {
                                                for (int j = 0; j < weightModels.size(); j++) {
                                                    if (TextUtils.equals(weightModels.get(j).a_dateStr, list.get(i).getString("a_dateStr"))) {
                                                        weightCloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                    }
                                                }
                                            }
                                        }
                                        // Rows still without an id are skipped and remain
                                        // unflagged for the next run, whether their date was not
                                        // found or the lookup failed.
                                        for (int i2 = 0; i2 < weightModels.size(); i2++) {
                                            YimaWeightModel yimaWeightModel = weightModels.get(i2);
                                            if (TextUtils.isEmpty(weightCloudList.get(i2).getObjectId())) continue;
                                            yimaWeightModel.d_objectId = weightCloudList.get(i2).getObjectId();
                                            yimaWeightModel.c_hasUpLoaded = true;
                                            HashMap<String, Object> values = new HashMap();
                                            values.put("a_dateStr", yimaWeightModel.a_dateStr);
                                            OrmUtils.saveOne(yimaWeightModel, values);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                // Unlike the other two tables, the history query is built without the limit(100L)
                // call.
                Where where3 = OrmUtils.prepareBuilder(HistoryModel.class).where();
                where3.eq("e_hasUpLoaded", false);
                // With no limit, every unflagged history row goes into one batch.
                final List<HistoryModel> historyList = where3.query();
                final List<AVObject> historyCloudList = new ArrayList();
                if (historyList != null) {
                    for (int i4 = 0; i4 < historyList.size(); i4++) {
                        HistoryModel historyModel = historyList.get(i4);
                        historyModel.e_hasUpLoaded = true;
                        AVObject parseObject;
                        if (TextUtils.isEmpty(historyModel.f_objectId)) {
                            parseObject = new AVObject(historyTable);
                        } else {
                            parseObject = AVObject.createWithoutData(historyTable, historyModel.f_objectId);
                        }
                        parseObject.put("hasUpLoaded", true);
                        parseObject.put("a_monthStr", historyModel.a_monthStr);
                        parseObject.put("b_rhythm_start", historyModel.b_rhythm_start);
                        parseObject.put("c_rhythm_days", historyModel.c_rhythm_days);
                        parseObject.put("d_rhythm_cycle", historyModel.d_rhythm_cycle);
                        parseObject.put("userid", CloudSyncManager.getInstance().getOpenId());
                        historyCloudList.add(parseObject);
                    }
                    // Only a successful save is written back; history has no branch for code 137,
                    // so after any error the rows stay unflagged and are sent again on the next
                    // run.
                    if (historyCloudList.size() > 0) {
                        AVObject.saveAllInBackground(historyCloudList, new SaveCallback() {
                            public void done(AVException e) {
                                if (e == null) {
                                    for (int i = 0; i < historyList.size(); i++) {
                                        HistoryModel historyModel = historyList.get(i);
                                        // Rows are matched back by a_monthStr, the same field that
                                        // downloadHistory uses.
                                        historyModel.f_objectId = historyCloudList.get(i).getObjectId();
                                        historyModel.e_hasUpLoaded = true;
                                        HashMap<String, Object> values = new HashMap();
                                        values.put("a_monthStr", historyModel.a_monthStr);
                                        OrmUtils.saveOne(historyModel, values);
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Runs uploadUnsynced on a ThreadUtils worker, so its local queries and batch setup stay off
     * the caller's thread.
     */
    public static void uploadAllInBackground() {
        ThreadUtils.execute(new Runnable() {
            public void run() {
                CloudUploader.uploadUnsynced();
            }
        });
    }

    /**
     * Sends the RHYTHM preference to the key-value store, which is the value that sync fetches
     * back. It then uploads, as one unlimited batch, every unflagged record whose record_time is
     * no later than now. Each record becomes a new AVObject here even if it already holds an
     * objectId.
     */
    public static void uploadRhythmRecords(){
        if (CloudSyncManager.getInstance().isLoggedIn()) {
            KeyValueSync.saveValue("RHYTHM", PrefsHelper.getString("RHYTHM"));
            try {
                final QueryBuilder preparedQueryBuilder = OrmUtils.prepareBuilder(RhythmRecord.class);
                Where where = preparedQueryBuilder.where();
                where.eq("hasUpLoaded", false);
                where.and();
                where.le("record_time", System.currentTimeMillis());
                // Worked example: with now at 1,000,000 ms, unflagged rows at 999,000 and
                // 1,200,000 give a list of one, and the later row waits for a later call.
                final List<RhythmRecord> localRecords = where.query();
                List<AVObject> cloudList = new ArrayList();
                if (localRecords != null) {
                    for (int i = 0; i < localRecords.size(); i++) {
                        RhythmRecord rhythmRecord = localRecords.get(i);
                        rhythmRecord.hasUpLoaded = true;
                        AVObject object = new AVObject(recordTable);
                        object.put("record_time", rhythmRecord.record_time);
                        object.put("id", rhythmRecord._id);
                        object.put("hasUpLoaded", true);
                        object.put("userid", CloudSyncManager.getInstance().getOpenId());
                        cloudList.add(object);
                    }
                }
                if (cloudList.size() > 0) {
                    Log.e("cloudsync", "RhythmRecord size = " + cloudList.size());
                    AVObject.saveAllInBackground(cloudList, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                Log.e("cloudsync", "RhythmRecord AVException = " + e.getMessage());
                            }
                            int i = 0;
                            if (e == null) {
                                // On success localRecords[i] takes the id of cloudList[i] and is
                                // saved with _id as the match value, whereas downloads match
                                // records on record_time.
                                while (i < localRecords.size()) {
                                    localRecords.get(i).objectId = cloudList.get(i).getObjectId();
                                    localRecords.get(i).hasUpLoaded = true;
                                    HashMap<String, Object> values = new HashMap();
                                    values.put("_id", localRecords.get(i)._id);
                                    OrmUtils.saveOne(localRecords.get(i), values);
                                    i++;
                                }
                            }

                            else {
                                // Code 137 takes the same lookup path as the day and weight
                                // uploads, but matches on record_time.
                                if(e.getCode() ==137){
                                    List arrayList = new ArrayList();
                                    while (i < localRecords.size()) {
                                        // There is one query per record, on the user and the exact
                                        // record_time, joined with or; the match below compares
                                        // record_time as long values.
                                        AVQuery query = new AVQuery(recordTable);
                                        query.whereEqualTo("userid", CloudSyncManager.getInstance().getOpenId());
                                        query.whereEqualTo("record_time", localRecords.get(i).record_time);
                                        arrayList.add(query);
                                        i++;
                                    }
                                    AVQuery.or(arrayList).findInBackground(new FindCallback<AVObject>() {
                                        public void done(List<AVObject> list, AVException e) {
                                            // Each existing id is copied to the local record with
                                            // the same record_time, whatever order the lookup returns.
                                            if (!(e != null || list == null)) {
                                                for (int i = 0; i < list.size(); i++) {
                                                    for (int j = 0; j < localRecords.size(); j++) {
                                                        if (list.get(i).getLong("record_time") == localRecords.get(j).record_time) {
                                                            cloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                        }
                                                    }
                                                }
                                            }
                                            // A record is saved as uploaded, keyed by _id, only when
                                            // its cloud object has an id, saved now or found.
                                            for (int i2 = 0; i2 < localRecords.size(); i2++) {
                                                if (TextUtils.isEmpty(cloudList.get(i2).getObjectId())) continue;
                                                localRecords.get(i2).objectId = cloudList.get(i2).getObjectId();
                                                localRecords.get(i2).hasUpLoaded = true;
                                                HashMap<String, Object> values = new HashMap();
                                                values.put("_id", localRecords.get(i2)._id);
                                                OrmUtils.saveOne(localRecords.get(i2), values);
                                            }
                                        }
                                    });
                                }

                            }

                        }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }


}
