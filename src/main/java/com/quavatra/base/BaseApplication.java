/*
 * Base for the app's Application class. It holds the single live instance, a main-thread handler
 * that any thread can post to, a shared WeChat API slot, and a first-open timestamp kept in
 * preferences. Subclasses supply the database name, version and create/upgrade callbacks.
 */
package com.quavatra.base;

import com.j256.ormlite.support.ConnectionSource;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavatra.base.util.PrefsHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public abstract class BaseApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    public static BaseApplication instance = null;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static IWXAPI wxApi;

    /**
     * 返回第一次打开本应用的 System.currentTimeMillis() 时间
     */
    public static long getFirstOpenTime() {
        // The first call stores the current time as a decimal string. The value returned is
        // therefore the time of the first call, and it stays fixed until preferences are cleared.
        if (TextUtils.isEmpty(PrefsHelper.getString("first_load_app"))) {
            PrefsHelper.putString("first_load_app", System.currentTimeMillis() + "");
        }

        return Long.parseLong(PrefsHelper.getString("first_load_app"));
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postToMainThreadDelayed(Runnable runableSource, long millis) {
        mainHandler.postDelayed(runableSource, millis);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    /**
     * 获取数据库名称
     */
    public abstract String getDatabaseName();

    public abstract int getDatabaseVersion();

    public abstract void onCreateDatabase(SQLiteDatabase db, ConnectionSource session);

    public abstract void onUpgradeDatabase(SQLiteDatabase db, ConnectionSource session, int oldVersion, int newVersion);

}
