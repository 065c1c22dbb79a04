/*
 * A single ORMLite SQLite helper for the process, whose database name, version, creation and
 * upgrade steps all come from the application object. getInstance builds the helper once on the
 * application context. getDao caches one DAO per entity class, keyed by the class's simple name.
 */
package com.quavatra.yima.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.quavatra.base.BaseApplication;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper {

    private Map<String, Dao> daoCache = new HashMap<String, Dao>();

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, BaseApplication.instance.getDatabaseName(), null,
                BaseApplication.instance.getDatabaseVersion());
    }

    /**
     * Get the helper, constructing it if necessary.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Only the application context reaches the constructor, so the singleton keeps no
        // activity.
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(appContext);
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        BaseApplication.instance.onCreateDatabase(db, connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
                         int newVersion) {
        BaseApplication.instance.onUpgradeDatabase(db, connectionSource, oldVersion, newVersion);

        // The create step, and with it the application's onCreateDatabase, runs again after every
        // upgrade.
        onCreate(db, connectionSource);
    }

    /**
     * Close the database connections.
     */
    @Override
    public void close() {
        super.close();
        for (String key : daoCache.keySet()) {
            Dao dao = daoCache.get(key);
        }
    }

    @Override
    public synchronized Dao getDao(Class clazz) {

        // Keyed by simple name, so two entity classes with the same simple name in different
        // packages share one cached DAO.
        String key = clazz.getSimpleName();

        Dao dao = null;
        if (daoCache.containsKey(key)) {
            dao = daoCache.get(key);
        }

        if (dao == null) {
            try {
                // If creation fails, null is cached and returned. The next call finds null under
                // the key and tries to create the DAO again.
                dao = super.getDao(clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }

            daoCache.put(key, dao);
        }

        return dao;
    }
}
