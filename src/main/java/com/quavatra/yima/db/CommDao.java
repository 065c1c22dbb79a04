package com.quavatra.yima.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.yima.RhythmApp;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 定义的一些通用的方法
 */
public class CommDao {
    public final static String TAG = "devlog";

    /**
     * 存储or更新数据
     * 存储or更新规则：若不存在匹配key的数据，则保存进db;若存在，则更新
     */
    public static synchronized int createOrUpdateByKeys(BaseOrmModel dbModel, Map<String,Object> keys) {
        // Synchronized on the class, so one call's query and its following write are not
        // interleaved with another call of this method. Returns the rows written, or 0 on
        // SQLException.
        int result=0;
        try {
            Dao<BaseOrmModel, Integer> dao = createDao(dbModel);
            // keys maps column names to values; no match means insert.
            List<BaseOrmModel> queryResults = dao.queryForFieldValues(keys);
            if (queryResults!=null&&queryResults.size()>0){//已存在数据
                // Taking the first match's _id makes update overwrite that row; any further
                // matches are left unchanged.
                dbModel._id = queryResults.get(0)._id;
               result= dao.update(dbModel);
            }else {
               result= dao.create(dbModel);
            }
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate:"+(e==null?"fail":e.getMessage()));
            e.printStackTrace();
        }
        return result;
    }

    /**
     * All models must belong to one table, because the DAO comes from the first element. A null or
     * empty list does nothing.
     */
    public static void createOrUpdateAll(final List<BaseOrmModel> models, final HashMap<String,Object> keys) {
        if (models == null || models.size() == 0) {
            return;
        }
        Dao<BaseOrmModel, Integer> dao = createDao(models.get(0));
        try {
            // Runs every write with auto-commit off so they commit together. A row that fails is
            // logged inside createOrUpdateByKeys and the loop goes on.
            dao.callBatchTasks(new Callable<List<BaseOrmModel>>() {

                @Override
                public List<BaseOrmModel> call() throws Exception {
                    int size = models.size();
                    for (int i = 0; i < size; i++) {
                        createOrUpdateByKeys(models.get(i),keys);
                    }
                    return models;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, this always inserts and never matches existing rows. Exceptions are
     * printed and dropped.
     */
    public static void createOrUpdateModel(BaseOrmModel model) {
        try {
            Dao<BaseOrmModel, Integer> dao = createDao(model);
            dao.create(model);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one model in a list so it goes through the key-matching path.
     */
    public static void createOrUpdateModel(BaseOrmModel model, HashMap<String,Object> keys) {
        List<BaseOrmModel> models = new ArrayList<BaseOrmModel>();
        models.add(model);
        createOrUpdateAll(models,keys);
    }

    /**
     * Returns null on SQLException or NullPointerException, so callers must check for null as well
     * as for an empty list.
     */
    public static <T> List<T> query(Map<String, Object> query, Class<T> tableClass) {
        Dao<T, Integer> dao = DatabaseHelper.getInstance(RhythmApp.applicationContext)
                .getDao(tableClass);
        try {
            return dao.queryForFieldValues(query);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the query fails.
     */
    public static <T> List<T> queryAll(Class<T> tableClass) {
        Dao<T, Integer> dao = DatabaseHelper.getInstance(RhythmApp.applicationContext)
                .getDao(tableClass);
        List<T> result = null;
        try {
            result = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Also returns 0 when counting fails, so 0 does not prove the table is empty.
     */
    public static long queryCount(Class tableClass) {
        Dao dao = DatabaseHelper.getInstance(RhythmApp.applicationContext).getDao(tableClass);
        try {
            return dao.countOf();
        }catch (Exception e){
        }
        return 0;
    }

    /**
     * The builder is not run here; the caller adds conditions and executes it.
     */
    public static <T> QueryBuilder queryWhere(Class<T> tableClass) {
        Dao<T, Integer> dao = DatabaseHelper.getInstance(RhythmApp.applicationContext)
                .getDao(tableClass);
        return dao.queryBuilder();
    }

    public static void deleteModel(BaseOrmModel model) {
        Dao dao = DatabaseHelper.getInstance(RhythmApp.applicationContext)
                .getDao(model.getClass());
        try {
            dao.delete(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every row, then deletes them all.
     */
    public static void deleteClass(Class cl) {
        Dao dao = DatabaseHelper.getInstance(RhythmApp.applicationContext)
                .getDao(cl);
        try {
            dao.delete(dao.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the builder cannot be created.
     */
    public static DeleteBuilder<BaseOrmModel, Integer> deleteBuilder(
            Class tableClass) {
        Dao dao = DatabaseHelper.getInstance(RhythmApp.applicationContext)
                .getDao(tableClass);
        try {
            return dao.deleteBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 简化创建Dao
     */
    private static <T> Dao<BaseOrmModel, Integer> createDao(BaseOrmModel dbModel) {
        // The DAO is chosen by the model's runtime class, so each subclass maps to its own table.
        return DatabaseHelper.getInstance(RhythmApp.applicationContext)
                .getDao(dbModel.getClass());
    }
}
