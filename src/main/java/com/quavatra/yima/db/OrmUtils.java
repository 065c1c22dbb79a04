/*
 * Static helpers that save, query and delete ORMLite entities through the DAOs cached by
 * DatabaseHelper. Saves are upserts: createOrUpdate looks rows up by a field-value map, then
 * either updates the first match under its _id or inserts a new row. saveAll runs those upserts
 * inside one batch task, and saveOne wraps a single model in a list for it. Failures are mostly
 * printed and turned into a zero, a null or a silent return.
 */
package com.quavatra.yima.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.BaseApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class OrmUtils {

    /**
     * The DAO is chosen from the model's runtime class.
     */
    private static <T> Dao<BaseOrmModel, Integer> getDao(BaseOrmModel model) {
        return DatabaseHelper.getInstance(BaseApplication.instance).getDao(model.getClass());
    }

    /**
     * 批量保存
     */
    public static void saveAll(final List<BaseOrmModel> models, final HashMap<String, Object> values) {
        if (models == null || models.size() == 0) {
            return;
        }

        // The first model's DAO runs the batch, while each createOrUpdate call looks up the DAO
        // for its own model's class.
        Dao<BaseOrmModel, Integer>  db = getDao(models.get(0));

        // 实现批量插入
        try {
            // createOrUpdate catches SQLException for each model itself, so one failed row does
            // not stop the loop. Other exceptions end the batch and are printed below.
            db.callBatchTasks(new Callable<List<BaseOrmModel>>() {
                @Override
                public List<BaseOrmModel> call() throws Exception {
                    int count = models.size();
                    for (int i = 0; i < count; i++) {
                        createOrUpdate(models.get(i), values);
                    }

                    return models;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存一条记录
     */
    public synchronized static int createOrUpdate(final BaseOrmModel model, Map<String, Object> query) {
        // Returns the row count from update or create, or 0 after a SQLException.
        int rs = 0;
        try {
            Dao<BaseOrmModel, Integer> db = getDao(model);
            // 按条件查询是否已存在，存在更新不存在创建
            List<BaseOrmModel> list = db.queryForFieldValues(query);
            // 存在则更新 否则创建
            if (list != null && list.size() > 0) {
                // Only the first match is used. For example, if the query matches rows with _id 4
                // and 7, the model takes _id 4 and updates that row, and row 7 is left unchanged.
                model._id = list.get(0)._id;
                rs = db.update(model);
            } else {
                rs = db.create(model);
            }
        } catch (SQLException e) {
            Log.e("jdoe", "createOrUpdate:" + (e == null ? "fail" : e.getMessage()));
            e.printStackTrace();
        }

        return rs;
    }

    /**
     * 保存model
     */
    public static void saveOne(BaseOrmModel model, HashMap<String, Object> query) {
        List<BaseOrmModel> temp = new ArrayList<BaseOrmModel>();
        temp.add(model);
        saveAll(temp, query);
    }

    /**
     * 返回构建器
     */
    public static DeleteBuilder<BaseOrmModel, Integer> deleteBuilderOf(Class clazz) {
        // Returns null if the builder cannot be created.
        Dao<BaseOrmModel, Integer> db = DatabaseHelper.getInstance(BaseApplication.instance).getDao(clazz);
        DeleteBuilder<BaseOrmModel, Integer> deleteBuilder = null;
        try {
            deleteBuilder = db.deleteBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleteBuilder;
    }

    /**
     * 删除所有数据
     */
    public static void deleteAll(Class clazz) {
        Dao<BaseOrmModel, Integer> db = DatabaseHelper.getInstance(BaseApplication.instance).getDao(clazz);
        try {
            // Loads every row, then deletes them as one collection.
            db.delete(db.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除记录
     */
    public static void delete(BaseOrmModel model) {
        Dao<BaseOrmModel, Integer> db = DatabaseHelper.getInstance(BaseApplication.instance)
                .getDao(model.getClass());
        try {
            db.delete(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询所有符合条件的记录
     */
    public static <T> List<T> query(Map<String, Object> query, Class<T> clazz) {
        Dao<BaseOrmModel, Integer> db = DatabaseHelper.getInstance(BaseApplication.instance).getDao(clazz);
        try {
            // The cast is unchecked. A SQLException or NullPointerException leads to null instead
            // of a list.
            return (List<T>) db.queryForFieldValues(query);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    /***
     * 查询所有记录
     */
    public static <T> List<T> queryAll(Class<T> clazz) {
        Dao<BaseOrmModel, Integer> db = DatabaseHelper.getInstance(BaseApplication.instance).getDao(clazz);

        List<T> list = null;
        try {
            // Stays null if the query throws SQLException.
            list = (List<T>) db.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static <T> QueryBuilder prepareBuilder(Class<T> clazz) {
        Dao<BaseOrmModel, Integer> db = DatabaseHelper.getInstance(BaseApplication.instance).getDao(clazz);

        // Unlike the other helpers, this one catches nothing, so exceptions reach the caller.
        return db.queryBuilder();
    }
}
