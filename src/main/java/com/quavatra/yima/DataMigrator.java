/*
 * Runs a one-time reset of local sync state, gated by a marker string kept in preferences.
 * migrateLegacyData reads the marker on the calling thread. Only when the marker is empty does it
 * queue one background task: the task clears rhythm key-value data, resets upload state on four
 * ORM model tables, signs the cloud user out and rechecks the stored login when logged in, and
 * writes the marker last. A task that throws before that last step leaves the marker empty, so the
 * next call queues the whole reset again.
 */
package com.quavatra.yima;

import android.text.TextUtils;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.util.LogUtil;
import com.quavatra.yima.db.BaseOrmModel;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.sync.CloudSyncManager;
import com.quavatra.yima.util.KeyValueSync;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * 本地数据迁移：重置各模型的上传状态，并记录迁移已完成。
 */
public class DataMigrator {

    /**
     * Only the emptiness of this value is ever tested. Its content is the app tag, an underscore
     * and the current time in milliseconds, plus an underscore and the objectId when a current
     * user exists; for example, tag T at time 1000 with no user gives "T_1000".
     */
    private static void saveMigrationMarker() {
        // 防止再次迁移的标记
        String marker = AppConfig.appTag + "_" + System.currentTimeMillis();
        if (AVUser.getCurrentUser() != null) {
            marker += "_" + AVUser.getCurrentUser().getObjectId();
        }
        PrefsHelper.putString("xuanbao_migrate", marker);
    }

    /**
     * Loads every row of the model and reflects over public fields, so inherited public fields
     * count and non-public ones are skipped. It sets each field whose name contains "hasUpLoaded"
     * to false and each containing "objectId" to the empty string, then saves the row with its _id
     * as the match parameter.
     */
    private static void resetUploadFlags(Class tClass) {
        // 清除指定模型的 hasUpLoaded 标记及 objectId
        try {
            List records = OrmUtils.queryAll(tClass);
            if (records != null) {
                for (int i = 0; i < records.size(); i++) {
                    BaseOrmModel item = (BaseOrmModel) records.get(i);
                    Field[] fields = item.getClass().getFields();
                    for (Field field : fields) {
                        if (field.getName().contains("hasUpLoaded")) {
                            field.setAccessible(true);
                            field.set(records.get(i), false);
                        } else if (field.getName().contains("objectId")) {
                            field.setAccessible(true);
                            field.set(records.get(i), "");
                        }
                    }
                    HashMap<String, Object> ormParams = new HashMap<>();
                    ormParams.put("_id", item._id);
                    OrmUtils.saveOne(item, ormParams);
                }
            }
        } catch (IllegalAccessException e) {
            // The catch sits outside the loop, so an IllegalAccessException stops this model's
            // remaining rows, while rows already saved keep their reset values.
            e.printStackTrace();
        }
    }

    /**
     * 尚未迁移时在后台重置本地记录的上传状态，已登录则退出云端账号后重新校验登录。
     *
     * @return 是否启动了迁移
     */
    public static boolean migrateLegacyData() {
        boolean migrated = false;
        String migrateKey = PrefsHelper.getString("xuanbao_migrate");
        if (TextUtils.isEmpty(migrateKey)) {
            // True means the task was queued, not that it has finished.
            migrated = true;
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    KeyValueSync.clearRhythm();
                    DataMigrator.resetUploadFlags(RhythmRecord.class);
                    DataMigrator.resetUploadFlags(DateModel.class);
                    DataMigrator.resetUploadFlags(YimaWeightModel.class);
                    DataMigrator.resetUploadFlags(HistoryModel.class);
                    if (CloudSyncManager.getInstance().isLoggedIn()) {
                        AVUser.logOut();
                        isLoginValid();
                    }
                    saveMigrationMarker();
                }
            });
        }
        return migrated;
    }

    /**
     * Chooses by the stored LOGIN_STATUS. A value containing "qq" is checked first and needs a
     * non-empty "qq_openid"; one containing "weixin" needs "wexin_openid"; any other value gets a
     * generic expiry message. Every failing case also calls CloudSyncManager logout.
     */
    private static boolean isLoginValid() {
        boolean loggedIn = false;
        String loginType = PrefsHelper.getString("LOGIN_STATUS");
        if (loginType.equals("qq") || loginType.contains("qq")) {
            if (!TextUtils.isEmpty(PrefsHelper.getString("qq_openid"))) {
                loggedIn = true;
            } else {
                LogUtil.showMessage("QQ登录过期，请重新登录...");
                CloudSyncManager.getInstance().logout();
            }
        } else if (loginType.equals("weixin") || loginType.contains("weixin")) {
            if (!TextUtils.isEmpty(PrefsHelper.getString("wexin_openid"))) {
                loggedIn = true;
            } else {
                LogUtil.showMessage("微信登录过期，请重新登录...");
                CloudSyncManager.getInstance().logout();
            }
        } else {
            LogUtil.showMessage("登录过期，请重新登录...");
            CloudSyncManager.getInstance().logout();
        }
        return loggedIn;
    }
}
