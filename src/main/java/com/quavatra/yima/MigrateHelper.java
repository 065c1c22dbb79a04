/*
 * Runs a one-time migration of local data, guarded by the "xuanbao_migrate" value in RhythmUtil
 * storage. migrateData checks that marker and, if it is empty, queues the work on ThreadPool. That
 * work calls KeyValueSync.clearRhythm and resets the upload flags and object ids on the stored
 * rows of four model classes. For a logged-in user it also logs out of AVUser and checks the saved
 * third-party login. endMigrate runs last and writes the marker, so later calls return false and
 * do nothing.
 */
package com.quavatra.yima;

import android.text.TextUtils;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.yima.common.YimaUserCenter;
import com.quavatra.yima.db.BaseOrmModel;
import com.quavatra.yima.db.CommDao;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.util.KeyValueSync;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class MigrateHelper {

    /**
     * Returns true when the work is queued and false when the marker exists; the marker is written
     * only after the background work ends, so until then this still returns true.
     */
    public static boolean migrateData() {
        String value = RhythmUtil.getValue("xuanbao_migrate");
        if (!TextUtils.isEmpty(value)) {//已经迁移过
            return false;
        }
        ThreadPool.execute(() -> {
            KeyValueSync.clearRhythm();
            migrate(RhythmRecord.class);
            migrate(DateModel.class);
            migrate(YimaWeightModel.class);
            migrate(HistoryModel.class);
            if (YimaUserCenter.getInstance().isLogin()) {
                AVUser.logOut();
                loginWithLocalData();
            }
            endMigrate();

        });
        return true;
    }

    private static void endMigrate() {
        // The marker is LOCAL_VERSION, "_" and the current millisecond time, plus "_" and the
        // current user's objectId when a user exists; version 5 at time 1000 with no user gives
        // "5_1000".
        String migrate = CommonData.LOCAL_VERSION + "_" + System.currentTimeMillis();
        RhythmUtil.saveValue("xuanbao_migrate", AVUser.getCurrentUser() != null ? migrate + "_" + AVUser.getCurrentUser().getObjectId() : migrate);
    }

    /**
     * Public fields whose names contain "hasUpLoaded" are set to false, and those containing
     * "objectId" are set to ""; each row is then written back with its _id in the map. An
     * IllegalAccessException skips the remaining rows of that class.
     */
    private static void migrate(Class c) {
        try {
            List list = CommDao.queryAll(c);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Field[] fields = ((BaseOrmModel) list.get(i)).getClass().getFields();
                    for (Field field : fields) {
                        if (field.getName().contains("hasUpLoaded")) {
                            field.setAccessible(true);
                            field.set(list.get(i), false);
                        } else if (field.getName().contains("objectId")) {
                            field.setAccessible(true);
                            field.set(list.get(i), "");
                        }
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("_id", ((BaseOrmModel) list.get(i))._id);
                    CommDao.createOrUpdateModel((BaseOrmModel) list.get(i), map);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests "qq" before "weixin" (contains already covers equals); returns true only when the
     * matching saved openid is non-empty, otherwise it toasts and calls doLogout. The caller
     * ignores the result.
     */
    private static boolean loginWithLocalData() {
        String loginType = RhythmUtil.getValue("LOGIN_STATUS");

        if (loginType.equals("qq") || loginType.contains("qq")) {
            String openid = RhythmUtil.getValue("qq_openid");
            if (!TextUtils.isEmpty(openid)) {
                return true;
            } else {
                ToastTool.showToast("QQ登录过期，请重新登录...");
                YimaUserCenter.getInstance().doLogout();
            }
        } else if (loginType.equals("weixin") || loginType.contains("weixin")) {
            String openid = RhythmUtil.getValue("wexin_openid");
            if (!TextUtils.isEmpty(openid)) {
                return true;
            } else {
                ToastTool.showToast("微信登录过期，请重新登录...");
                YimaUserCenter.getInstance().doLogout();
            }
        } else {
            ToastTool.showToast("登录过期，请重新登录...");
            YimaUserCenter.getInstance().doLogout();
        }
        return false;
    }
}
