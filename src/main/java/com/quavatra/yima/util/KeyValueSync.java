/*
 * Keeps one string value per key and signed-in user in the cloud class "dayima_KeyValue". The
 * row's objectId is cached in PrefsHelper under a key built from the key name and the user's open
 * id. fetchValue and saveValue check that cache first: with an id they address the row directly.
 * Without one, fetchValue queries by key and userid and saveValue creates a row; either then
 * records the id. All network work runs in the background and reports through callbacks.
 */
package com.quavatra.yima.util;

import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.sync.CloudSyncManager;

import java.util.List;

/**
 *   适用场景 想要存储一对key-value
 */

public class KeyValueSync {
    /**
     * Forgets only the cached objectId for "RHYTHM", not the remote row, so the next fetch or save
     * for that key queries or creates again.
     */
    public static void clearRhythm() {
        PrefsHelper.putString(cacheKey("RHYTHM"), "");
    }

    /**
     * onResult gets the row's "value" string. It is not called when the lookup fails or matches
     * nothing.
     */
    public static interface ValueCallback{
        void onResult(Object value);
    }


    /**
     * Built from the open id at call time, so each user has a separate cache entry; key "RHYTHM"
     * with open id "u1" gives "net_keyvalue_RHYTHM_u1_objID".
     */
    private static String cacheKey(String key) {
        return "net_keyvalue_" + key + "_" + CloudSyncManager.getInstance().getOpenId() + "_objID";
    }

    public static void fetchValue(final String key, final ValueCallback callback) {


        String objID = PrefsHelper.getString(cacheKey(key));

        if (TextUtils.isEmpty(objID)) {

            AVQuery<AVObject> query = new AVQuery<>("dayima_KeyValue");
            query.whereEqualTo("key", key);
            query.whereEqualTo("userid",  CloudSyncManager.getInstance().getOpenId());
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null) {

                        // When several rows match, all but the last in the list are deleted in the
                        // background. The last one's id is cached and its value returned, leaving
                        // one row per key and user. An empty list calls nothing.
                        for (int i = 0; i < list.size(); i++) {
                            AVObject obj = list.get(i);
                            if (i == list.size() - 1) {
                                PrefsHelper.putString(cacheKey(key), obj.getObjectId());
                                callback.onResult(obj.getString("value"));
                            } else {
                                obj.deleteInBackground();
                            }
                        }
                    }
                }
            });


        } else {
            AVQuery<AVObject> query = new AVQuery<>("dayima_KeyValue");
            query.getInBackground(objID, new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // A failed get calls nothing and leaves the cached id as it is.
                    if (avObject != null) {
                        callback.onResult(avObject.getString("value"));
                    }
                }
            });
        }
    }



    /**
     * Does nothing while signed out. Without a cached id it creates a row and caches the new id on
     * success. With one it updates that row in place, and the where clause also matches key and
     * userid, so an id belonging to another key or user changes nothing.
     */
    public static void saveValue(final String key, final String value) {
        if (!CloudSyncManager.getInstance().isLoggedIn()) {
            return;
        }
        final String objID = PrefsHelper.getString(cacheKey(key));
        Log.e("devlog", "objID = " + objID);
        if (TextUtils.isEmpty(objID)) {

            final AVObject object = new AVObject("dayima_KeyValue");
            object.put("key", key);
            object.put("value", value);
            object.put("userid", CloudSyncManager.getInstance().getOpenId());

            object.saveInBackground(new SaveCallback() {

                @Override
                public void done(AVException e) {
                    if (e != null) {
                        Log.e("devlog", "objID AVException = " + e.getMessage());
                    }
                    if (e == null) {
                        // The objectId is assigned by the successful save, which is why it is read
                        // only inside done.
                        PrefsHelper.putString(cacheKey(key), object.getObjectId());
                    } else {
                        // 137: 记录已存在，查回已有记录的 objectId
                        if (e.getCode() == 137) {
                            // This lookup filters by key and user, so the id is cached only when
                            // the user has exactly one row of this key.
                            AVQuery<AVObject> query = new AVQuery<>("dayima_KeyValue");
                            query.whereEqualTo("key", key);
                            query.whereEqualTo("userid", CloudSyncManager.getInstance().getOpenId());
                            query.findInBackground(new FindCallback<AVObject>() {
                                @Override
                                public void done(final List<AVObject> list, AVException e) {

                                    if (list != null && list.size() == 1) {
                                        AVObject obj = list.get(0);
                                        PrefsHelper.putString(cacheKey(key), obj.getObjectId());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // The placeholders are bound in order from the trailing arguments: value, objID, key,
            // then the open id.
            String sql = "update dayima_KeyValue set value=? where objectId=? AND key=? AND userid=?";
            AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                @Override
                public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {

                }
            }, value, objID, key, CloudSyncManager.getInstance().getOpenId());
        }
    }
}
