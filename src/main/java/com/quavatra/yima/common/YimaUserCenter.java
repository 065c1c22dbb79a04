/*
 * Keeps one shared account object that links the local database tables to the cloud store for the
 * signed-in user. On logout, the current QQ and WeChat openids are moved to "last" keys.
 * isGetClearData and downLeanCloud compare those keys with the new login, and when the account
 * differs they delete local rows flagged as uploaded. A download fetches the RHYTHM value and
 * pages through four cloud classes, 100 rows at a time; it writes each row into its local table,
 * sets a per-type done flag and posts event 2001. logOff deletes the cloud copies of local rows
 * that carry an object id, then clears the four local tables.
 */
package com.quavatra.yima.common;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.common.UserCenter;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.yima.RhythmApp;
import com.quavatra.yima.db.CommDao;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.util.KeyValueSync;
import com.quavatra.yima.view.RhythmRecordManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Adds the period, daily, weight and history tables to the base user center; only the nested
 * holder creates the single instance.
 */
public class YimaUserCenter extends UserCenter {

    /**
     * The JVM initializes this holder on the first getInstance call, and class initialization is
     * thread-safe, so the singleton needs no locking.
     */
    private static class SingletonHandler {
        private static YimaUserCenter singleton = new YimaUserCenter();
    }

    public static YimaUserCenter getInstance() {
        return SingletonHandler.singleton;
    }

    /**
     * Each counter advances only after a full page of 100 rows; skip is page * 100, so page 2
     * starts at row 200. Each download of the four types sets them back to 0 first.
     */
    private int record_page = 0;//下载生理期数据分页记录
    private int date_page = 0;//下载日常行为数据分页记录
    private int weight_page = 0;//下载体重数据分页记录
    private int history_page = 0;//下载历史数据分页记录

    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private YimaUserCenter() {
    }

    /**
     * Login needs no extra work in this class.
     */
    @Override
    public void doLoginSucess() {
    }

    @Override
    public void doLogout() {
        // Each openid is copied to its last_ key before being cleared, so isGetClearData can later
        // tell whether the next login uses a different account.
        RhythmUtil.saveValue("last_qq_openid", RhythmUtil.getValue("qq_openid"));
        RhythmUtil.saveValue("qq_openid", "");
        RhythmUtil.saveValue("last_wx_openid", RhythmUtil.getValue("wexin_openid"));
        RhythmUtil.saveValue("wexin_openid", "");
        // With LOGIN_STATUS empty, neither the qq nor the weixin check in isGetClearData passes
        // until a new login stores a status.
        RhythmUtil.saveValue("LOGIN_STATUS", "");
    }

    @Override
    public void uploadUserData() {
        // Nothing is uploaded when nobody is logged in; otherwise the two helper uploads are
        // started in this order.
        if (!isLogin()) return;
        YimaUserCenterHelper.uploadRhythmDate();
        YimaUserCenterHelper.uploadRhythmDataInBackGround();

    }

    @Override
    public int getDefaultIcon() {
        return 0;
    }

    /**
     * 是否需要重新下拉的云端数据
     */
    public void isGetClearData() {
        String qq_openid = RhythmUtil.getValue("qq_openid");
        String qq_openid_last = RhythmUtil.getValue("last_qq_openid");
        String wx_openid = RhythmUtil.getValue("wexin_openid");
        String wx_openid_last = RhythmUtil.getValue("last_wx_openid");

        String loginStatus = RhythmUtil.getValue("LOGIN_STATUS");
        boolean qq = false;
        boolean wx = false;
        // contains also matches a status that names both platforms: "qq,weixin" sets both qq and
        // wx to true.
        if (loginStatus.equals("qq") || loginStatus.contains("qq")) qq = true;
        if (loginStatus.equals("weixin") || loginStatus.contains("weixin")) wx = true;
        // Example: with status qq, last_qq_openid A and qq_openid B, the test is true and the
        // block runs; if both keys hold A, nothing is changed.
        if ((qq && !qq_openid.equals(qq_openid_last)) || (wx && !wx_openid.equals(wx_openid_last))) {
            // Clearing the four flags marks every cloud download as pending until its download
            // finishes and sets the flag back to true.
            RhythmUtil.saveBoolean("yima_Record", false);
            RhythmUtil.saveBoolean("yima_data", false);
            RhythmUtil.saveBoolean("yima_weight", false);
            RhythmUtil.saveBoolean("yima_history", false);

            // 登录账号变更，清之前保存的数据
            RhythmUtil.saveValue("last_qq_openid", qq_openid);
            RhythmUtil.saveValue("last_wx_openid", wx_openid);
            //删除保存到本地的生理期数据
            Map<String, Object> recordMap = new HashMap<>();
            // Only rows whose uploaded flag is true are deleted; rows not yet uploaded stay. Each
            // model names that flag column differently, hence the four different keys.
            recordMap.put("hasUpLoaded", true);
            List<RhythmRecord> recordList = CommDao.query(recordMap, RhythmRecord.class);
            for (int i = 0; i < recordList.size(); i++) {
                CommDao.deleteModel(recordList.get(i));
            }
            //删除保存到本地的日常行为数据
            Map<String, Object> dateMap = new HashMap<>();
            dateMap.put("i_hasUpLoaded", true);
            List<DateModel> dateList = CommDao.query(dateMap, DateModel.class);
            for (int i = 0; i < dateList.size(); i++) {
                CommDao.deleteModel(dateList.get(i));
            }
            //删除保存到本地的体重数据
            Map<String, Object> weightMap = new HashMap<>();
            weightMap.put("c_hasUpLoaded", true);
            List<YimaWeightModel> weightList = CommDao.query(weightMap, YimaWeightModel.class);
            for (int i = 0; i < weightList.size(); i++) {
                CommDao.deleteModel(weightList.get(i));
            }
            //删除保存到本地的历史数据
            Map<String, Object> historyMap = new HashMap<>();
            historyMap.put("e_hasUpLoaded", true);
            List<HistoryModel> historyList = CommDao.query(historyMap, HistoryModel.class);
            for (int i = 0; i < historyList.size(); i++) {
                CommDao.deleteModel(historyList.get(i));
            }
        }

    }


    /**
     * 下载用户云端数据
     */
    @Override
    public void downloadUserData(UserCenter.ILeacnCloudAsynListener listener) {
        //查询Type
        KeyValueSync.fetchValue("RHYTHM", new KeyValueSync.ValueCallback() {
            @Override
            public void onResult(Object data) {
                // The listener hears about RHYTHM only when the value arrives as a String; null or
                // any other type produces no call.
                if (data != null && data instanceof String) {
                    RhythmUtil.saveValue("RHYTHM", data.toString());
                    // This call runs on whatever thread KeyValueSync delivers on, while the
                    // download callbacks below switch to the UI thread.
                    listener.onDataAsynEnd(0);
                }
            }
        });

        // The downloads run on a pool thread, independently of the RHYTHM fetch, so their results
        // can reach the listener before or after it.
        ThreadPool.execute(() -> {
            record_page = date_page = weight_page = history_page = 0;
            // Each call below only starts its first page query and returns; later pages are
            // requested from inside the query callbacks, so the four types proceed side by side.
            downloadRecord(listener);
            downloadDate(listener);
            downloadWeight(listener);
            downloadHistory(listener);
        });
    }

    /**
     * 下载用户云端数据
     */
    public void downLeanCloud(UserCenter.ILeacnCloudAsynListener listener) {
        //查询Type
        KeyValueSync.fetchValue("RHYTHM", new KeyValueSync.ValueCallback() {
            @Override
            public void onResult(Object data) {
                // instanceof is false for null, so this single test also covers a missing value.
                if (data instanceof String) {
                    RhythmUtil.saveValue("RHYTHM", data.toString());
                    listener.onDataAsynEnd(0);
                }
            }
        });
        // The account check and any deletions finish on this pool thread before the first download
        // query is issued.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String qq_openid = RhythmUtil.getValue("qq_openid");
                String qq_openid_last = RhythmUtil.getValue("last_qq_openid");
                String wx_openid = RhythmUtil.getValue("wexin_openid");
                String wx_openid_last = RhythmUtil.getValue("last_wx_openid");

                String loginStatus = RhythmUtil.getValue("LOGIN_STATUS");
                boolean qq = false;
                boolean wx = false;
                if (loginStatus.equals("qq") || loginStatus.contains("qq")) qq = true;
                if (loginStatus.equals("weixin") || loginStatus.contains("weixin")) wx = true;
                // Same account test as isGetClearData, but here the last openid keys and the four
                // done flags are left as they are. The test therefore gives the same result on
                // later calls until another method updates those keys.
                if ((qq && !qq_openid.equals(qq_openid_last)) || (wx && !wx_openid.equals(wx_openid_last))) {

                    //删除保存到本地的生理期数据
                    Map<String, Object> recordMap = new HashMap<>();
                    recordMap.put("hasUpLoaded", true);
                    List<RhythmRecord> recordList = CommDao.query(recordMap, RhythmRecord.class);
                    for (int i = 0; i < recordList.size(); i++) {
                        CommDao.deleteModel(recordList.get(i));
                    }
                    //删除保存到本地的日常行为数据
                    Map<String, Object> dateMap = new HashMap<>();
                    dateMap.put("i_hasUpLoaded", true);
                    List<DateModel> dateList = CommDao.query(dateMap, DateModel.class);
                    for (int i = 0; i < dateList.size(); i++) {
                        CommDao.deleteModel(dateList.get(i));
                    }
                    //删除保存到本地的体重数据
                    Map<String, Object> weightMap = new HashMap<>();
                    weightMap.put("c_hasUpLoaded", true);
                    List<YimaWeightModel> weightList = CommDao.query(weightMap, YimaWeightModel.class);
                    for (int i = 0; i < weightList.size(); i++) {
                        CommDao.deleteModel(weightList.get(i));
                    }
                    //删除保存到本地的历史数据
                    Map<String, Object> historyMap = new HashMap<>();
                    historyMap.put("e_hasUpLoaded", true);
                    List<HistoryModel> historyList = CommDao.query(historyMap, HistoryModel.class);
                    for (int i = 0; i < historyList.size(); i++) {
                        CommDao.deleteModel(historyList.get(i));
                    }

                }
                // Pages restart only after the deletions, so every type begins again at row 0 of
                // its cloud class.
                record_page = date_page = weight_page = history_page = 0;
                downloadRecord(listener);
                downloadDate(listener);
                downloadWeight(listener);
                downloadHistory(listener);
            }
        });
    }

    /**
     * 下载生理期数据
     */
    private void downloadRecord(final UserCenter.ILeacnCloudAsynListener listener) {
        // One call fetches one page: up to 100 of this user's rows, starting at row record_page *
        // 100.
        AVQuery<AVObject> av = new AVQuery<>(YimaUserCenterHelper.recordClassName);
        av.whereEqualTo("userid", getUserId());
        av.limit(100);
        av.skip(record_page * 100);
        av.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException avException) {
                // On a query error the callback does nothing: the done flag keeps its value and
                // the listener is not called.
                if (avException == null) {
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            RhythmRecord record = new RhythmRecord();
                            AVObject object = list.get(i);
                            // Only record_time goes into the map given to createOrUpdateModel,
                            // while the cloud object id is set on the model itself.
                            record.record_time = object.getLong("record_time");
                            record.objectId = object.getObjectId();
                            HashMap<String, Object> valueHashMap = new HashMap<>();
                            valueHashMap.put("record_time", record.record_time);
                            CommDao.createOrUpdateModel(record, valueHashMap);
                            // The record manager's no-records flag and cache are reset for each
                            // stored row, so it holds no values from before this download.
                            RhythmRecordManager.noRecordsFlag = false;
                            RhythmRecordManager.recordCache.clear();
                        }
                        // A full page means more rows may follow, so the next page is requested
                        // from this callback. Example: 250 rows arrive as pages of 100, 100 and
                        // 50, and only the 50-row page ends the chain; 200 rows give 100, 100 and
                        // then an empty page that takes the else branch.
                        if (list.size() == 100) {
                            record_page++;
                            downloadRecord(listener);
                        } else {
                            // Only a final non-empty page reaches the listener, and period records
                            // report 0 where the other three types report 1.
                            RhythmUtil.saveBoolean("yima_Record", true);
                            //下载成功，刷新
                            EventBus.getDefault().post(new MessageEvent(2001));
                            // The flag save and the event post run on the callback thread; only
                            // the listener call is moved to the UI thread.
                            RhythmApp.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDataAsynEnd(0);
                                }
                            });
                        }
                    } else {
                        // A null or empty page, from a user with no rows or after a previous page
                        // of exactly 100, marks the type done and posts the event but does not
                        // call the listener.
                        RhythmUtil.saveBoolean("yima_Record", true);
                        //下载成功，刷新
                        EventBus.getDefault().post(new MessageEvent(2001));
                    }
                }
            }
        });
    }


    /**
     * 下载日常行为数据
     */
    private void downloadDate(final UserCenter.ILeacnCloudAsynListener listener) {
        // Same single-page query as downloadRecord, against the daily class and offset by
        // date_page.
        AVQuery<AVObject> av = new AVQuery<>(YimaUserCenterHelper.dateClassName);
        av.whereEqualTo("userid", getUserId());
        av.limit(100);
        av.skip(date_page * 100);
        av.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException avException) {
                if (avException == null) {
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            DateModel dateModel = new DateModel();
                            AVObject object = list.get(i);
                            // Every cloud field is copied under the same name into the model, and
                            // a_dateStr is the only value in the map given to createOrUpdateModel.
                            dateModel.j_objectId = object.getObjectId();
                            dateModel.a_dateStr = object.getString("a_dateStr");
                            dateModel.b_rhythm_start = object.getString("b_rhythm_start");
                            dateModel.c_rhythm_end = object.getString("c_rhythm_end");
                            dateModel.d_love = object.getString("d_love");
                            dateModel.e_dictionary = object.getString("e_dictionary");
                            dateModel.f_enjoy = object.getString("f_enjoy");
                            dateModel.g_ills = object.getString("g_ills");
                            dateModel.h_amount = object.getString("h_amount");
                            HashMap<String, Object> valueHashMap = new HashMap<>();
                            valueHashMap.put("a_dateStr", dateModel.a_dateStr);
                            CommDao.createOrUpdateModel(dateModel, valueHashMap);
                        }
                        // Full pages chain to the next page as in downloadRecord; 100 rows move
                        // date_page from 0 to 1, and the next query skips 100.
                        if (list.size() == 100) {
                            date_page++;
                            downloadDate(listener);
                        } else {
                            RhythmUtil.saveBoolean("yima_data", true);
                            //下载成功，刷新日常行为
                            EventBus.getDefault().post(new MessageEvent(2001));
                            RhythmApp.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The daily type reports 1 to the listener on the UI thread.
                                    listener.onDataAsynEnd(1);
                                }
                            });
                        }
                    } else {
                        // As in the other downloads, an empty page sets the flag and posts 2001
                        // without a listener call.
                        RhythmUtil.saveBoolean("yima_data", true);
                        //下载成功，刷新日常行为
                        EventBus.getDefault().post(new MessageEvent(2001));
                    }
                }
            }
        });
    }

    /**
     * 下载体重数据
     */
    private void downloadWeight(final UserCenter.ILeacnCloudAsynListener listener) {
        // Weight pages are offset by weight_page; each one holds at most 100 of this user's rows.
        AVQuery<AVObject> av = new AVQuery<>(YimaUserCenterHelper.weightClassName);
        av.whereEqualTo("userid", getUserId());
        av.limit(100);
        av.skip(weight_page * 100);
        av.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException avException) {
                if (avException == null) {
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            YimaWeightModel weightModel = new YimaWeightModel();
                            AVObject object = list.get(i);
                            // Only the date string, the weight text and the object id are copied,
                            // and the date string is the only value in the match map.
                            weightModel.d_objectId = object.getObjectId();
                            weightModel.a_dateStr = object.getString("a_dateStr");
                            weightModel.b_weight = object.getString("b_weight");
                            HashMap<String, Object> valueHashMap = new HashMap<>();
                            valueHashMap.put("a_dateStr", weightModel.a_dateStr);
                            CommDao.createOrUpdateModel(weightModel, valueHashMap);
                        }
                        // A page of exactly 100 requests the next weight page; anything shorter
                        // finishes the chain.
                        if (list.size() == 100) {
                            weight_page++;
                            downloadWeight(listener);
                        } else {
                            RhythmUtil.saveBoolean("yima_weight", true);
                            //下载成功，刷新体重
                            EventBus.getDefault().post(new MessageEvent(2001));
                            RhythmApp.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDataAsynEnd(1);
                                }
                            });
                        }
                    } else {
                        RhythmUtil.saveBoolean("yima_weight", true);
                        //下载成功，刷新
                        EventBus.getDefault().post(new MessageEvent(2001));
                    }
                }
            }
        });
    }

    /**
     * 下载历史数据
     */
    private void downloadHistory(final UserCenter.ILeacnCloudAsynListener listener) {
        // History pages use history_page; the match map holds the month string instead of a date.
        AVQuery<AVObject> av = new AVQuery<>(YimaUserCenterHelper.historyClassName);
        av.whereEqualTo("userid", getUserId());
        av.limit(100);
        av.skip(history_page * 100);
        av.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException avException) {
                if (avException == null) {
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            HistoryModel historyModel = new HistoryModel();
                            AVObject object = list.get(i);
                            // The start, day count and cycle arrive as strings and are stored
                            // unchanged.
                            historyModel.f_objectId = object.getObjectId();
                            historyModel.a_monthStr = object.getString("a_monthStr");
                            historyModel.b_rhythm_start = object.getString("b_rhythm_start");
                            historyModel.c_rhythm_days = object.getString("c_rhythm_days");
                            historyModel.d_rhythm_cycle = object.getString("d_rhythm_cycle");
                            HashMap<String, Object> valueHashMap = new HashMap<>();
                            valueHashMap.put("a_monthStr", historyModel.a_monthStr);
                            CommDao.createOrUpdateModel(historyModel, valueHashMap);
                        }
                        // The same paging rule applies: only a short final page sets yima_history
                        // and calls the listener with 1.
                        if (list.size() == 100) {
                            history_page++;
                            downloadHistory(listener);
                        } else {
                            RhythmUtil.saveBoolean("yima_history", true);
                            //下载成功
                            EventBus.getDefault().post(new MessageEvent(2001));
                            RhythmApp.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDataAsynEnd(1);
                                }
                            });
                        }
                    } else {
                        RhythmUtil.saveBoolean("yima_history", true);
                        //下载成功
                        EventBus.getDefault().post(new MessageEvent(2001));
                    }
                }
            }
        });
    }


    /**
     * 删除所有云端数据
     *
     * @throws AVException
     */
    public void logOff() throws AVException {
        //删除生理期数据
        {
            // Local rows are read first so their cloud ids are known; rows with an empty id are
            // not sent to the cloud. If the cloud delete throws AVException, the method exits
            // before this local table is cleared and before the later blocks run.
            List<RhythmRecord> sourceData = CommDao.queryAll(RhythmRecord.class);
            List<AVObject> deleteObjectList = new ArrayList<>();
            if (sourceData != null) {
                for (int i = 0; i < sourceData.size(); i++) {
                    RhythmRecord record = sourceData.get(i);
                    if (!TextUtils.isEmpty(record.objectId)) {
                        // A bare object carrying only the class name and object id is built for
                        // each row so deleteAll can address the matching cloud row.
                        AVObject object = new AVObject(YimaUserCenterHelper.recordClassName);
                        object.setObjectId(record.objectId);
                        deleteObjectList.add(object);
                    }
                }
            }
            //删除云端数据
            AVObject.deleteAll(deleteObjectList);
            //删除本地数据库数据
            CommDao.deleteClass(RhythmRecord.class);
        }

        //删除日常行为数据
        {
            // Same steps for daily rows, using j_objectId as the cloud id.
            List<DateModel> sourceData = CommDao.queryAll(DateModel.class);
            List<AVObject> deleteObjectList = new ArrayList<>();
            if (sourceData != null) {
                for (int i = 0; i < sourceData.size(); i++) {
                    DateModel record = sourceData.get(i);
                    if (!TextUtils.isEmpty(record.j_objectId)) {
                        AVObject object = new AVObject(YimaUserCenterHelper.dateClassName);
                        object.setObjectId(record.j_objectId);
                        deleteObjectList.add(object);
                    }
                }
            }
            //删除云端数据
            AVObject.deleteAll(deleteObjectList);
            //删除本地数据库数据
            CommDao.deleteClass(DateModel.class);
        }

        //删除历史数据
        {
            // History rows come before weight rows in this sequence and use f_objectId as the
            // cloud id.
            List<HistoryModel> sourceData = CommDao.queryAll(HistoryModel.class);
            List<AVObject> deleteObjectList = new ArrayList<>();
            if (sourceData != null) {
                for (int i = 0; i < sourceData.size(); i++) {
                    HistoryModel record = sourceData.get(i);
                    if (!TextUtils.isEmpty(record.f_objectId)) {
                        AVObject object = new AVObject(YimaUserCenterHelper.historyClassName);
                        object.setObjectId(record.f_objectId);
                        deleteObjectList.add(object);
                    }
                }
            }
            //删除云端数据
            AVObject.deleteAll(deleteObjectList);
            //删除本地数据库数据
            CommDao.deleteClass(HistoryModel.class);
        }

        //删除体重数据
        {
            // The weight block runs last, so it is reached only if the three cloud deletes before
            // it succeeded.
            List<YimaWeightModel> sourceData = CommDao.queryAll(YimaWeightModel.class);
            List<AVObject> deleteObjectList = new ArrayList<>();
            if (sourceData != null) {
                for (int i = 0; i < sourceData.size(); i++) {
                    YimaWeightModel record = sourceData.get(i);
                    if (!TextUtils.isEmpty(record.d_objectId)) {
                        AVObject object = new AVObject(YimaUserCenterHelper.weightClassName);
                        object.setObjectId(record.d_objectId);
                        deleteObjectList.add(object);
                    }
                }
            }
            //删除云端数据
            AVObject.deleteAll(deleteObjectList);
            //删除本地数据库数据
            CommDao.deleteClass(YimaWeightModel.class);
        }
    }

}
