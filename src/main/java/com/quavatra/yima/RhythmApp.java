/*
 * Sets up the services the rest of the app relies on, once per process start, and gives the base
 * application its database file, version and table list through the overridden hooks. The static
 * context and the two UI-thread helpers let code without a Context or Handler reach the
 * application and post work to the main thread.
 */
package com.quavatra.yima;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavatra.addam.AdSdkInitializer;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.AppConfig;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.HistoryModel;
import com.quavatra.yima.model.RhythmRecord;
import com.quavatra.yima.model.YimaWeightModel;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The application: sets up the app config, image loader, WeChat API and ads, and owns the
 * database (tables RhythmRecord, _date, _weight, _history).
 */
public class RhythmApp extends BaseApplication {

    /**
     * Assigned first thing in onCreate, so it is null until the application has been created.
     */
    public static Context applicationContext;

    public static void runOnUiThread(Runnable runnable) {
        postToMainThread(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long millis) {
        postToMainThreadDelayed(runnable, millis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        AppConfig.init(this);
        getFirstOpenTime();
        // ImageLoader must be initialised before any displayImage call, such as those in
        // ViewHolder, or the library throws.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // wxApi is the shared handle that WXEntryActivity passes incoming WeChat Intents to.
        // Registering the same app id makes the app known to WeChat.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
        AdSdkInitializer.initialize(this);
    }

    @Override
    public String getDatabaseName() {
        return "yima.db";
    }

    @Override
    public int getDatabaseVersion() {
        // Raising this number makes onUpgradeDatabase run on databases created with an older
        // version.
        return 1;
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase db, ConnectionSource session) {
        try {
            // createTableIfNotExists makes this step repeatable on an existing database, so
            // running it again only adds tables that are missing.
            TableUtils.createTableIfNotExists(session, RhythmRecord.class);
            TableUtils.createTableIfNotExists(session, DateModel.class);
            TableUtils.createTableIfNotExists(session, YimaWeightModel.class);
            TableUtils.createTableIfNotExists(session, HistoryModel.class);
        } catch (java.sql.SQLException e) {
            // SQLException is checked and the override cannot declare it, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase db, ConnectionSource session, int oldVersion, int newVersion) {
        // Tables are only added, never changed: DatabaseHelper runs onCreateDatabase after this.
    }
}
