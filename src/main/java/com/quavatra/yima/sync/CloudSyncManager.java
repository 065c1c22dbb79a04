/*
 * Keeps the signed-in user's data in step with the cloud store. sync pulls one key-value entry and
 * the four cloud tables named in CloudUploader into the local ORM database. deleteAllCloudData
 * removes both the cloud and local copies, and uploadLocalChanges hands local edits to
 * CloudUploader. A single instance inherits login state and the openid from LoginStatusManager and
 * holds one page counter per table. Each table downloads as a chain of 100-row queries, and each
 * finished table sets a preference flag and posts an EventBus message.
 */
package com.quavatra.yima.sync;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.login.LoginStatusManager;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.util.KeyValueSync;
import com.quavatra.yima.view.RhythmRecordManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * isLoggedIn and getOpenId come from LoginStatusManager; every query and upload in this package
 * filters or tags rows with that openid.
 */
public class CloudSyncManager extends LoginStatusManager {
    private CloudSyncManager(){}

    /**
     * Holder idiom: the JVM initialises InstanceHolder, and so creates the instance, only on the
     * first getInstance call, and class initialisation makes that creation happen once even across
     * threads.
     */
    private static class InstanceHolder{
        private static CloudSyncManager instance = new CloudSyncManager();
    }

    public static CloudSyncManager getInstance(){
        return InstanceHolder.instance;
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {
        // Before the current ids are blanked, each provider's openid is copied into a last_ key,
        // so the previous account's id stays readable after logout.
        PrefsHelper.putString("last_qq_openid", PrefsHelper.getString("qq_openid"));
        PrefsHelper.putString("qq_openid", "");

        PrefsHelper.putString("last_wx_openid", PrefsHelper.getString("wexin_openid"));
        PrefsHelper.putString("wexin_openid", "");

        PrefsHelper.putString("LOGIN_STATUS", "");
    }

    /**
     * The listener is dereferenced without a null check on every reporting path, so callers must
     * pass one.
     */
    public void sync(LoginResultListener listener){
        // The fetch is asynchronous; the value is stored only when it arrives as a String, and a
        // null or non-string result leaves the stored preference as it was and does not call the
        // listener.
        KeyValueSync.fetchValue("RHYTHM",new KeyValueSync.ValueCallback() {
            @Override
            public void onResult(Object value) {
                if(value != null && value instanceof String){
                    PrefsHelper.putString("RHYTHM",value.toString());
                    // The listener hears 0 here and from the record download, and 1 from the other
                    // three tables, so one sync can call it several times.
                    listener.onResult(0);
                }
            }
        });
        // The table downloads start on a worker thread alongside the key-value fetch; neither
        // waits for the other.
        ThreadUtils.execute(() ->syncAll(listener));
    }


    /**
     * The four queries are only issued here and complete in the background. Each one pages and
     * finishes independently of the others, from the first page.
     */
    private void syncAll(LoginResultListener listener){
        // Without this reset, a second sync would resume each table at the page where its last
        // chain stopped and would never reread the earlier rows.
        recordPage = datePage = weightPage = historyPage = 0;

        downloadRecords(listener);
        downloadDates(listener);
        downloadWeights(listener);
        downloadHistory(listener);
    }

    /**
     * Page index for the records download. It is kept as a field so that each recursive call for
     * the next page continues from the last one; syncAll sets it back to 0.
     */
    private int recordPage  = 0 ;
    /**
     * Downloads one page of the user's records and, when the page is full, calls itself from
     * inside the callback for the next page, so pages are fetched strictly one after another. Each
     * row is passed to OrmUtils.saveOne with record_time as the match value.
     */
    private void downloadRecords(final LoginResultListener listener) {

        AVQuery<AVObject> query = new AVQuery<>(CloudUploader.recordTable);
        query.whereEqualTo("userid", getOpenId()); // 指定openid
        query.limit(100); // 一次最多100条数据
        // skip grows by 100 per page: page 0 reads rows 0 to 99, and page 2 skips 200 and reads
        // rows 200 to 299.
        query.skip(recordPage * 100);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // On a query error the chain just stops: no flag, no event and no listener call,
                // and the page field keeps its value until the next syncAll.
                if(e!=null) return;
                if(list!=null && list.size()>0) {
                    for (int i = 0; i < list.size(); i++) {
                        final RhythmRecord rhythmRecord = new RhythmRecord();
                        AVObject object = list.get(i);
                        // Only record_time and the objectId are taken; the id and hasUpLoaded
                        // columns that uploads write are not copied into the local record.
                        rhythmRecord.record_time = object.getLong("record_time");

                        // The cloud objectId is kept so deleteAllCloudData can later address this
                        // row's cloud object.
                        rhythmRecord.objectId = object.getObjectId();

                        HashMap<String, Object> values = new HashMap<>();
                        values.put("record_time", rhythmRecord.record_time);
                        OrmUtils.saveOne(rhythmRecord, values);
                        // These static members of RhythmRecordManager are reset once for every
                        // saved row, not once per page.
                        RhythmRecordManager.noRecordsFlag = false;
                        RhythmRecordManager.recordCache.clear();
                    }
                    // Only a page of exactly 100 asks for more. With 250 rows the pages hold 100,
                    // 100 and 50, and the third ends the chain here. With exactly 200 rows the
                    // third request comes back empty and ends in the else branch below.
                    if(list.size() ==100) {
                        recordPage++;
                        downloadRecords(listener);
                    }else {
                        // The preference flag marks this table as downloaded, and postToMainThread
                        // hands the listener call to the main thread.
                        PrefsHelper.putBoolean("yima_Record", true);
                        EventBus.getDefault().post(new MessageEvent(2001));
                        BaseApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(0);
                            }
                        });
                    }
                }else {
                    // Reached when a page is empty, including the first page for a user with no
                    // rows or the page after an exact multiple of 100; the flag and event are set,
                    // but the listener is not called on this path.
                    PrefsHelper.putBoolean("yima_Record", true);
                    EventBus.getDefault().post(new MessageEvent(2001));
                }
            }
        });
    }

    /**
     * Page index for downloadDates, in the same role as recordPage.
     */
    private int datePage  = 0 ;
    /**
     * Uses the same paging chain as downloadRecords, for the day table; the listener receives 1
     * when a short page ends the chain.
     */
    private void downloadDates(final LoginResultListener listener) {

        AVQuery<AVObject> query = new AVQuery<>(CloudUploader.dateTable);
        query.whereEqualTo("userid", getOpenId()); // 指定openid
        query.limit(100); // 一次最多100条数据
        query.skip(datePage * 100);
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                if(e!=null) return;
                if(list!=null && list.size()>0) {
                    for (int i = 0; i < list.size(); i++) {
                        final DateModel yimaModel = new DateModel();
                        AVObject object = list.get(i);
                        // j_objectId is the field that uploadUnsynced and deleteAllCloudData use
                        // to address this row's cloud object.
                        yimaModel.j_objectId = object.getObjectId();

                        // All eight day columns are read as strings; these are the same eight that
                        // uploadUnsynced writes.
                        yimaModel.a_dateStr = object.getString("a_dateStr");
                        yimaModel.b_rhythm_start = object.getString("b_rhythm_start");
                        yimaModel.c_rhythm_end = object.getString("c_rhythm_end");
                        yimaModel.d_love = object.getString("d_love");
                        yimaModel.e_dictionary = object.getString("e_dictionary");
                        yimaModel.f_enjoy = object.getString("f_enjoy");
                        yimaModel.g_ills = object.getString("g_ills");
                        yimaModel.h_amount = object.getString("h_amount");
                        HashMap<String, Object> values = new HashMap<>();
                        values.put("a_dateStr", yimaModel.a_dateStr);
                        // a_dateStr is the match value here and in uploadUnsynced's write-back, so
                        // both paths address a local day row by its date string.
                        OrmUtils.saveOne(yimaModel, values);
                    }

                    if(list.size()==100) {
                        datePage++;
                        downloadDates(listener);
                    }else {
                        PrefsHelper.putBoolean("yima_data", true);
                        EventBus.getDefault().post(new MessageEvent(2001));
                        BaseApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(1);
                            }
                        });
                    }
                }else{
                    PrefsHelper.putBoolean("yima_data", true);
                    EventBus.getDefault().post(new MessageEvent(2001));
                }

            }
        });
    }
    private int weightPage  = 0 ;
    /**
     * Pages the weight table like the other downloads; only a_dateStr and b_weight are copied, and
     * d_objectId keeps the cloud id for later updates and deletes.
     */
    private void downloadWeights(final LoginResultListener listener) {

        AVQuery<AVObject> query = new AVQuery<>(CloudUploader.weightTable);
        query.whereEqualTo("userid", getOpenId()); // 指定openid
        query.limit(100); // 一次最多100条数据
        query.skip(weightPage*100);
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                if(e!=null) return;
                if(list!=null && list.size()>0) {
                    for (int i = 0; i < list.size(); i++) {
                        final YimaWeightModel yimaWeightModel = new YimaWeightModel();
                        AVObject object = list.get(i);
                        yimaWeightModel.d_objectId = object.getObjectId();
                        yimaWeightModel.a_dateStr = object.getString("a_dateStr");
                        yimaWeightModel.b_weight = object.getString("b_weight");
                        HashMap<String, Object> values = new HashMap<>();
                        values.put("a_dateStr", yimaWeightModel.a_dateStr);
                        OrmUtils.saveOne(yimaWeightModel, values);
                    }
                    if(list.size()==100) {
                        weightPage++;
                        downloadWeights(listener);
                    }else {
                        PrefsHelper.putBoolean("yima_weight", true);
                        EventBus.getDefault().post(new MessageEvent(2001));
                        BaseApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(1);
                            }
                        });
                    }
                }else{
                    PrefsHelper.putBoolean("yima_weight", true);
                    EventBus.getDefault().post(new MessageEvent(2001));
                }
            }
        });
    }
    private int historyPage  = 0 ;
    /**
     * Pages the history table; rows are matched locally on a_monthStr rather than a_dateStr, and
     * f_objectId keeps the cloud id.
     */
    private void downloadHistory(final LoginResultListener listener) {

        AVQuery<AVObject> query = new AVQuery<>(CloudUploader.historyTable);
        query.whereEqualTo("userid", getOpenId()); // 指定openid
        query.limit(100); // 一次最多100条数据
        query.skip(historyPage*100);
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                if(e!=null) return;
                if(list != null && list.size()>0) {
                    for (int i = 0; i < list.size(); i++) {
                        final HistoryModel historyModel = new HistoryModel();
                        AVObject object = list.get(i);
                        historyModel.f_objectId = object.getObjectId();
                        historyModel.a_monthStr = object.getString("a_monthStr");
                        historyModel.b_rhythm_start = object.getString("b_rhythm_start");
                        historyModel.c_rhythm_days = object.getString("c_rhythm_days");
                        historyModel.d_rhythm_cycle = object.getString("d_rhythm_cycle");
                        HashMap<String, Object> values = new HashMap<>();
                        values.put("a_monthStr", historyModel.a_monthStr);
                        OrmUtils.saveOne(historyModel, values);

                    }
                    if (list.size() == 100) {
                        historyPage++;
                        downloadHistory(listener);
                    } else {
                        PrefsHelper.putBoolean("yima_history", true);
                        EventBus.getDefault().post(new MessageEvent(2001));
                        BaseApplication.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(1);
                            }
                        });
                    }
                }else{
                    PrefsHelper.putBoolean("yima_history", true);
                    EventBus.getDefault().post(new MessageEvent(2001));
                }
            }
        });
    }

    /**
     * Runs synchronously, as the throws clause of the deleteAll calls shows. For each table in
     * turn, it deletes the cloud objects whose ids the local rows hold, then empties the local
     * table. An AVException stops the method at that point, so the failing table and every table
     * after it keep their local rows.
     */
    public void deleteAllCloudData() throws AVException {

            List<RhythmRecord> rhythmRecords = OrmUtils.queryAll(RhythmRecord.class);
            List<AVObject> avObjects = new ArrayList<>();
            if (rhythmRecords != null) {
                for (int i = 0; i < rhythmRecords.size(); i++) {
                    RhythmRecord rhythmRecord = rhythmRecords.get(i);
                    // Rows never uploaded have no objectId; they get no cloud delete and are
                    // removed only by the local deleteAll.
                    if (!TextUtils.isEmpty(rhythmRecord.objectId)) {
                        // This AVObject carries only the class name and objectId, which is all the
                        // delete needs.
                        AVObject avObject = new AVObject(CloudUploader.recordTable);
                        avObject.setObjectId(rhythmRecord.objectId);
                        avObjects.add(avObject);
                    }
                }
            }
            AVObject.deleteAll(avObjects);
            OrmUtils.deleteAll(RhythmRecord.class);

            List<DateModel> dateModels = OrmUtils.queryAll(DateModel.class);

            List<AVObject> avObjectsDate = new ArrayList<>();
            if (dateModels != null) {
                for (int i = 0; i < dateModels.size(); i++) {
                    DateModel dateModel = dateModels.get(i);
                    if (!TextUtils.isEmpty(dateModel.j_objectId)) {
                        AVObject avObject = new AVObject(CloudUploader.dateTable);
                        avObject.setObjectId(dateModel.j_objectId);
                        avObjectsDate.add(avObject);
                    }
                }
            }
            AVObject.deleteAll(avObjectsDate);
            OrmUtils.deleteAll(DateModel.class);

            List<HistoryModel> historyModels = OrmUtils.queryAll(HistoryModel.class);
            List<AVObject> avObjectsHistory = new ArrayList<>();
            if (historyModels != null) {
                for (int i = 0; i < historyModels.size(); i++) {
                    HistoryModel historyModel = historyModels.get(i);
                    if (!TextUtils.isEmpty(historyModel.f_objectId)) {
                        AVObject avObject = new AVObject(CloudUploader.historyTable);
                        avObject.setObjectId(historyModel.f_objectId);
                        avObjectsHistory.add(avObject);
                    }
                }
            }
            AVObject.deleteAll(avObjectsHistory);
            OrmUtils.deleteAll(HistoryModel.class);

            List<YimaWeightModel> weightList = OrmUtils.queryAll(YimaWeightModel.class);
            List<AVObject> avObjectsWeight = new ArrayList<>();
            if (weightList != null) {
                for (int i = 0; i < weightList.size(); i++) {
                    YimaWeightModel yimaWeightModel = weightList.get(i);
                    if (!TextUtils.isEmpty(yimaWeightModel.d_objectId)) {
                        AVObject avObject = new AVObject(CloudUploader.weightTable);
                        avObject.setObjectId(yimaWeightModel.d_objectId);
                        avObjectsWeight.add(avObject);
                    }
                }
            }
            AVObject.deleteAll(avObjectsWeight);
            OrmUtils.deleteAll(YimaWeightModel.class);

    }

    /**
     * Does nothing when logged out. Records are queried and their batch started on the calling
     * thread, while the other three tables go through uploadAllInBackground on a worker thread.
     */
    public void uploadLocalChanges() {
        if (!isLoggedIn()){return;}
        CloudUploader.uploadRhythmRecords();
        CloudUploader.uploadAllInBackground();
    }
}
