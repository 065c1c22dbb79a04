/*
 * Pushes locally stored period data to the cloud service through the AVObject SDK. Every upload
 * path first checks the login state, reads local rows whose upload flag is false, builds one cloud
 * object per row at the same list index, and saves the batch in the background. The save callback
 * copies each new objectId back to its row and persists it through CommDao. When a batch save
 * fails with code 137, an OR query over the same user's rows recovers the existing ids instead.
 * addRhythmRecord and deleteRhythmRecord handle single records.
 */
package com.quavatra.yima.common;

import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.yima.db.CommDao;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.util.KeyValueSync;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 云服务数据接口类
 */
public class YimaUserCenterHelper {
    /**
     * Cloud class names are the prefix plus the model's simple class name, e.g. "dayima_" +
     * "DateModel" gives "dayima_DateModel", so renaming a model class changes which cloud class
     * its rows go to.
     */
    public static final String dateClassName = "dayima_" + DateModel.class.getSimpleName();
    public static final String historyClassName = "dayima_" + HistoryModel.class.getSimpleName();
    public static final String recordClassName = "dayima_" + RhythmRecord.class.getSimpleName();
    public static final String weightClassName = "dayima_" + YimaWeightModel.class.getSimpleName();


    /**
     * Runs on the caller's thread: the DAO query is synchronous, and only the cloud save is
     * asynchronous.
     */
    public static void uploadRhythmDate() {
        if (!YimaUserCenter.getInstance().isLogin()) {
            return;
        }
        // Copies the RHYTHM value into KeyValueSync before the record query, so it runs even when
        // no record is pending.
        KeyValueSync.saveValue("RHYTHM", RhythmUtil.getValue("RHYTHM"));

        try {
            // Only records not yet uploaded and with record_time at or before now are picked up;
            // future-dated records wait for a later call.
            List<RhythmRecord> rhythmRecordList = CommDao.queryWhere(RhythmRecord.class).where().eq("hasUpLoaded", false).and()
                    .le("record_time", System.currentTimeMillis()).query();
            final ArrayList<AVObject> cloudList = new ArrayList<>();

            if (rhythmRecordList != null) {
                for (int i = 0; i < rhythmRecordList.size(); i++) {
                    final RhythmRecord rhythmRecord = rhythmRecordList.get(i);
                    // Changes only the in-memory copy; the table keeps the old flag until a
                    // callback calls createOrUpdateModel, so a failed save leaves the row to be
                    // picked up again.
                    rhythmRecord.hasUpLoaded = true;
                    // Always a new cloud object, because rows selected here have not been
                    // uploaded, unlike the other models, which reuse a stored objectId.
                    AVObject avObject = new AVObject(recordClassName);
                    avObject.put("record_time", rhythmRecord.record_time);
                    avObject.put("id", rhythmRecord._id);
                    avObject.put("hasUpLoaded", true);
                    avObject.put("userid", YimaUserCenter.getInstance().getUserId());
                    // cloudList index i always belongs to rhythmRecordList index i; both callbacks
                    // rely on this pairing.
                    cloudList.add(avObject);
                }
            }
            // Skips the network call when nothing is pending.
            if (cloudList.size() > 0) {
                Log.e("cloudsync", "RhythmRecord size = " + cloudList.size());
                // Both lists are captured by the callback, which runs after this method has
                // returned.
                AVObject.saveAllInBackground(cloudList, new SaveCallback() {

                    @Override
                    public void done(AVException e) {
                        if(e != null){
                            Log.e("cloudsync","RhythmRecord AVException = "+e.getMessage());
                        }

                        if (e == null) {
                            for (int i = 0; i < rhythmRecordList.size(); i++) {
                                // The SDK fills in each object's id after a successful batch save.
                                rhythmRecordList.get(i).objectId = cloudList.get(i).getObjectId();
                                rhythmRecordList.get(i).hasUpLoaded = true;
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("_id", rhythmRecordList.get(i)._id);
                                // The map pairs the _id column with this record's id and is passed
                                // with the model.
                                CommDao.createOrUpdateModel(rhythmRecordList.get(i), map);
                            }
                        } else if(e.getCode() == 137){
                            // duplicate records: look up the existing cloud objects to reuse their ids
                            List<AVQuery<AVObject>> avQueryList = new ArrayList<>();
                            // One query per record, ORed together for a single round trip; e.g.
                            // records at 1000 and 2000 give (userid=U and record_time=1000) or
                            // (userid=U and record_time=2000).
                            for (int i = 0; i < rhythmRecordList.size(); i++) {
                                AVQuery<AVObject> query = new AVQuery<>(recordClassName);
                                query.whereEqualTo("userid", YimaUserCenter.getInstance().getUserId());
                                query.whereEqualTo("record_time", rhythmRecordList.get(i).record_time);
                                avQueryList.add(query);
                            }
                            AVQuery.or(avQueryList).findInBackground(new FindCallback<AVObject>() {
                                @Override
                                public void done(List<AVObject> list, AVException e) {
                                    // Each found id is copied to the local record with the same
                                    // record_time. A record whose cloud object still has no id was
                                    // neither saved nor found, so it is not saved as uploaded and
                                    // is sent again later.
                                    if (e == null && list != null) {
                                        // Nested scan, so cost grows with found objects times
                                        // local records; records sharing a record_time all get the
                                        // same id.
                                        for (int i = 0; i < list.size(); i++) {
                                            for (int j = 0; j < rhythmRecordList.size(); j++) {
                                                // Example: a found object with record_time 2000 and
                                                // local index 1 at 2000 sets cloudList[1]'s id to
                                                // that object's id.
                                                if (list.get(i).getLong("record_time") == rhythmRecordList.get(j).record_time) {
                                                    cloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                }
                                            }
                                        }
                                    }
                                    for (int i = 0; i < rhythmRecordList.size(); i++) {
                                        // Skipping keeps rows with no recovered id flagged as not
                                        // uploaded in the table.
                                        if (TextUtils.isEmpty(cloudList.get(i).getObjectId())) continue;
                                        rhythmRecordList.get(i).objectId = cloudList.get(i).getObjectId();
                                        rhythmRecordList.get(i).hasUpLoaded = true;
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("_id", rhythmRecordList.get(i)._id);
                                        CommDao.createOrUpdateModel(rhythmRecordList.get(i), map);
                                    }
                                }
                            });
                        }
                    }
                });
            }

        } catch (SQLException e) {
            // A query failure is only printed, so nothing is uploaded on this call.
            e.printStackTrace();
        }
    }

    /**
     * Runs the private batch upload through ThreadPool so its synchronous DAO queries do not block
     * the caller.
     */
    public static void uploadRhythmDataInBackGround() {

        ThreadPool.execute(() -> {
            uploadRhythmData();
        });

    }

    /**
     * Three independent stages, for date rows, weight rows and history rows; each fires its own
     * save without waiting for the earlier one.
     */
    private static void uploadRhythmData() {
        if (!YimaUserCenter.getInstance().isLogin()) {
            return;
        }

        try {

            /**
             *update DateModel data
             **/
            List<DateModel> dateSavelists = CommDao.queryWhere(DateModel.class).limit(100L).where().eq("i_hasUpLoaded", false).query();
            // The date query above caps a run at 100 rows; the rest stay flagged false and go out
            // on later calls.
            final ArrayList<AVObject> dateCloudList = new ArrayList<>();
            if (dateSavelists != null) {
                for (int i = 0; i < dateSavelists.size(); i++) {
                    final DateModel dateModel = dateSavelists.get(i);
                    // In memory only; the stored flag changes only in a callback.
                    dateModel.i_hasUpLoaded = true;
                    AVObject avObject = null;
                    // A row with a stored objectId gets a reference to that cloud object, so
                    // saving updates it instead of adding a duplicate.
                    if (TextUtils.isEmpty(dateModel.j_objectId)) {
                        avObject = new AVObject(dateClassName);
                    } else {
                        avObject = AVObject.createWithoutData(dateClassName, dateModel.j_objectId);
                    }
                    avObject.put("a_dateStr", dateModel.a_dateStr);
                    avObject.put("b_rhythm_start", dateModel.b_rhythm_start);
                    avObject.put("c_rhythm_end", dateModel.c_rhythm_end);
                    avObject.put("d_love", dateModel.d_love);
                    avObject.put("e_dictionary", dateModel.e_dictionary);
                    avObject.put("f_enjoy", dateModel.f_enjoy);
                    avObject.put("id", dateModel._id);
                    avObject.put("g_ills", dateModel.g_ills);
                    avObject.put("hasUpLoaded", true);
                    avObject.put("h_amount", dateModel.h_amount);
                    avObject.put("userid", YimaUserCenter.getInstance().getUserId());
                    dateCloudList.add(avObject);
                }
            }
            // Logs even when the batch is empty.
            Log.e("cloudsync","DateModel size = "+dateCloudList.size());
            if (dateCloudList.size() > 0) {
                AVObject.saveAllInBackground(dateCloudList, new SaveCallback() {

                    @Override
                    public void done(AVException e) {
                        if(e!= null){
                            Log.e("cloudsync","DateModel AVException = "+e.getMessage());
                        }

                        if (e == null) {
                            // Same index pairing as the rhythm upload: dateCloudList index i
                            // belongs to dateSavelists index i.
                            for (int i = 0; i < dateSavelists.size(); i++) {
                                final DateModel dateModel = dateSavelists.get(i);
                                dateModel.j_objectId = dateCloudList.get(i).getObjectId();
                                dateModel.i_hasUpLoaded = true;
                                HashMap<String, Object> map = new HashMap<>();
                                // Date rows pass a_dateStr in the map rather than _id.
                                map.put("a_dateStr", dateModel.a_dateStr);
                                CommDao.createOrUpdateModel(dateModel, map);
                            }
                        } else if(e.getCode() == 137){
                            // One query per date string for the same user; rows sharing a date
                            // string map to the same cloud object.
                            List<AVQuery<AVObject>> avQueryList = new ArrayList<>();
                            for (int i = 0; i < dateSavelists.size(); i++) {
                                AVQuery<AVObject> query = new AVQuery<>(dateClassName);
                                query.whereEqualTo("userid", YimaUserCenter.getInstance().getUserId());
                                query.whereEqualTo("a_dateStr", dateSavelists.get(i).a_dateStr);
                                avQueryList.add(query);
                            }
                            AVQuery.or(avQueryList).findInBackground(new FindCallback<AVObject>() {
                                @Override
                                public void done(List<AVObject> list, AVException e) {
                                    // Each found id is copied to the row with the same a_dateStr;
                                    // a row whose object still has no id is not saved as uploaded.
                                    if (e == null && list != null) {
                                        for (int i = 0; i < list.size(); i++) {
                                            for (int j = 0; j < dateSavelists.size(); j++) {
                                                // TextUtils.equals also treats two null date strings
                                                // as equal, so a null local a_dateStr matches a
                                                // found object without that field.
                                                if (TextUtils.equals(dateSavelists.get(j).a_dateStr, list.get(i).getString("a_dateStr"))) {
                                                    dateCloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                }
                                            }
                                        }
                                    }

                                    for (int i = 0; i < dateSavelists.size(); i++) {
                                        final DateModel dateModel = dateSavelists.get(i);
                                        // Rows without a recovered id are not written back and
                                        // stay pending.
                                        if (TextUtils.isEmpty(dateCloudList.get(i).getObjectId())) continue;
                                        dateModel.j_objectId = dateCloudList.get(i).getObjectId();
                                        dateModel.i_hasUpLoaded = true;
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("a_dateStr", dateModel.a_dateStr);
                                        CommDao.createOrUpdateModel(dateModel, map);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            /**
             * update weight data
             */
            List<YimaWeightModel> yimaWeightModels = CommDao.queryWhere(YimaWeightModel.class).limit(100L).where().eq("c_hasUpLoaded", false).query();
            // The weight query above is also limited to 100 rows with c_hasUpLoaded false.
            final ArrayList<AVObject> weightCloudList = new ArrayList<>();

            if (yimaWeightModels != null) {
                for (int i = 0; i < yimaWeightModels.size(); i++) {
                    final YimaWeightModel yimaWeightModel = yimaWeightModels.get(i);
                    // Set in memory only; a failed save leaves the stored row pending.
                    yimaWeightModel.c_hasUpLoaded = true;
                    AVObject avObject = null;
                    // Reuses the stored cloud id when there is one, so saving updates instead of
                    // creating.
                    if (TextUtils.isEmpty(yimaWeightModel.d_objectId)) {
                        avObject = new AVObject(weightClassName);
                    } else {
                        avObject = AVObject.createWithoutData(weightClassName, yimaWeightModel.d_objectId);
                    }
                    avObject.put("a_dateStr", yimaWeightModel.a_dateStr);
                    avObject.put("id", yimaWeightModel._id);
                    avObject.put("hasUpLoaded", true);

                    avObject.put("b_weight", yimaWeightModel.b_weight);
                    avObject.put("userid", YimaUserCenter.getInstance().getUserId());
                    weightCloudList.add(avObject);
                }
            }

            Log.e("cloudsync","weightCloudList size = "+weightCloudList.size());
            // Skips the save when no weight row is pending.
            if (weightCloudList.size() > 0) {
                AVObject.saveAllInBackground(weightCloudList, new SaveCallback() {

                    @Override
                    public void done(AVException e) {
                        if(e != null){
                            Log.e("cloudsync","YimaWeightModel AVException = "+e.getMessage());
                        }
                        if (e == null) {
                            // Each weight row gets the id of the object at the same index, and
                            // a_dateStr is passed in the map.
                            for (int i = 0; i < yimaWeightModels.size(); i++) {
                                final YimaWeightModel yimaWeightModel = yimaWeightModels.get(i);
                                yimaWeightModel.d_objectId = weightCloudList.get(i).getObjectId();
                                yimaWeightModel.c_hasUpLoaded = true;
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("a_dateStr", yimaWeightModel.a_dateStr);
                                CommDao.createOrUpdateModel(yimaWeightModel, map);
                            }
                        } else if(e.getCode() == 137){
                            // Rebuilds one lookup per weight row by user id and a_dateStr, ORed
                            // into one query.
                            List<AVQuery<AVObject>> avQueryList = new ArrayList<>();
                            for (int i = 0; i < yimaWeightModels.size(); i++) {
                                AVQuery<AVObject> query = new AVQuery<>(weightClassName);
                                query.whereEqualTo("userid", YimaUserCenter.getInstance().getUserId());
                                query.whereEqualTo("a_dateStr", yimaWeightModels.get(i).a_dateStr);
                                avQueryList.add(query);
                            }
                            AVQuery.or(avQueryList).findInBackground(new FindCallback<AVObject>() {
                                @Override
                                public void done(List<AVObject> list, AVException e) {
                                    if (e == null && list != null) {
                                        for (int i = 0; i < list.size(); i++) {
                                            for (int j = 0; j < yimaWeightModels.size(); j++) {
                                                // A found object can match several local rows with
                                                // the same date string; each then gets that object's
                                                // id.
                                                if (TextUtils.equals(yimaWeightModels.get(j).a_dateStr, list.get(i).getString("a_dateStr"))) {
                                                    weightCloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                }
                                            }
                                        }
                                    }
                                    for (int i = 0; i < yimaWeightModels.size(); i++) {
                                        final YimaWeightModel yimaWeightModel = yimaWeightModels.get(i);
                                        // Rows with no id after recovery stay pending for the next
                                        // run.
                                        if (TextUtils.isEmpty(weightCloudList.get(i).getObjectId())) continue;
                                        yimaWeightModel.d_objectId = weightCloudList.get(i).getObjectId();
                                        yimaWeightModel.c_hasUpLoaded = true;
                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("a_dateStr", yimaWeightModel.a_dateStr);
                                        CommDao.createOrUpdateModel(yimaWeightModel, map);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            /**
             * update HistoryModel data
             */
            List<HistoryModel> historySavelists = CommDao.queryWhere(HistoryModel.class).where().eq("e_hasUpLoaded", false).query();
            // Unlike the date and weight stages, the history query has no row limit.
            final ArrayList<AVObject> historyCloudList = new ArrayList<>();

            if (historySavelists != null) {
                for (int i = 0; i < historySavelists.size(); i++) {
                    final HistoryModel historyModel = historySavelists.get(i);
                    // As in the other stages, only the in-memory flag changes here.
                    historyModel.e_hasUpLoaded = true;
                    AVObject avObject = null;
                    if (TextUtils.isEmpty(historyModel.f_objectId)) {
                        avObject = new AVObject(historyClassName);
                    } else {
                        avObject = AVObject.createWithoutData(historyClassName, historyModel.f_objectId);
                    }
                    avObject.put("hasUpLoaded", true);
                    avObject.put("a_monthStr", historyModel.a_monthStr);
                    avObject.put("b_rhythm_start", historyModel.b_rhythm_start);
                    avObject.put("c_rhythm_days", historyModel.c_rhythm_days);
                    avObject.put("d_rhythm_cycle", historyModel.d_rhythm_cycle);

                    avObject.put("userid", YimaUserCenter.getInstance().getUserId());
                    historyCloudList.add(avObject);
                }
                // The history save sits inside the null check, so a null query result skips it.
                if (historyCloudList.size() > 0) {
                    AVObject.saveAllInBackground(historyCloudList, new SaveCallback() {

                        @Override
                        public void done(AVException e) {

                            // No recovery and no log on failure; unsaved history rows keep
                            // e_hasUpLoaded false in the table and are retried on the next run.
                            if (e == null) {
                                for (int i = 0; i < historySavelists.size(); i++) {
                                    final HistoryModel historyModel = historySavelists.get(i);
                                    historyModel.f_objectId = historyCloudList.get(i).getObjectId();
                                    historyModel.e_hasUpLoaded = true;
                                    HashMap<String, Object> map = new HashMap<>();
                                    // History rows pass a_monthStr in the map.
                                    map.put("a_monthStr", historyModel.a_monthStr);
                                    CommDao.createOrUpdateModel(historyModel, map);
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // The exception is discarded, and an error in an earlier stage skips all later stages
            // of this run.
            e.getMessage();
        }
    }

    /**
     * Checks for an empty user id instead of isLogin, and touches only the cloud copy, never the
     * local row.
     */
    public static void deleteRhythmRecord(RhythmRecord rhythmRecord) {
        if (TextUtils.isEmpty(YimaUserCenter.getInstance().getUserId())) {
            return;
        }
        try {
            AVObject cloudObject = new AVObject(recordClassName);
            // Records never uploaded have no objectId and so nothing to delete; the check below
            // skips them.
            cloudObject.setObjectId(rhythmRecord.objectId);
            if (!TextUtils.isEmpty(rhythmRecord.objectId)) {
                // deleteEventually lets the SDK send the delete later if it cannot be sent now.
                cloudObject.deleteEventually();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one record right away, with no record_time check.
     */
    public static void addRhythmRecord(RhythmRecord rhythmRecord) {
        if (!YimaUserCenter.getInstance().isLogin()) {
            return;
        }
        final AVObject cloudObject = new AVObject(recordClassName);
        cloudObject.put("record_time", rhythmRecord.record_time);
        cloudObject.put("id", rhythmRecord._id);
        cloudObject.put("hasUpLoaded", true);

        cloudObject.put("userid", YimaUserCenter.getInstance().getUserId());
        // On failure nothing is written back, so the record keeps hasUpLoaded false and
        // uploadRhythmDate can send it later once its record_time is at or before the current
        // time.
        cloudObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    rhythmRecord.hasUpLoaded = true;
                    // The objectId is taken from the saved object only after success, so
                    // deleteRhythmRecord can remove the cloud copy later.
                    rhythmRecord.objectId = cloudObject.getObjectId();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("_id", rhythmRecord._id);
                    CommDao.createOrUpdateModel(rhythmRecord, map);
                }
            }
        });
    }
}
