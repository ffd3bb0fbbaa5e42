/*
 * Holds the app database for the whole process: one lazily created DbManager built from the
 * application instance. It gives static access to its SqlDatabase and adds helpers that turn
 * exceptions into boolean results or printed traces.
 */
package com.evrovan.qudu.base.database;

import android.content.ContentValues;
import android.content.Context;

import com.evrovan.qudu.app.QuduApplication;

public class DbManager extends BaseDb {

    public static DbManager getInstance() {
        return InstanceHolder.instance;
    }

    public static SqlDatabase getDatabase() {
        return getInstance().getDb();
    }

    // 持有私有静态实例，实现延迟加载
    static class InstanceHolder {
        private static DbManager instance = new DbManager(QuduApplication.getInstance());
    }

    // 私有构造函数
    private DbManager(Context ctx) {
        super(ctx);
    }

    /**
     * 执行插入操作
     *
     * @param tableName 表名
     * @param values    用于执行插入操作的values集合，插入成功后clear
     * @return 是否成功
     */
    public boolean insertValues(String tableName, ContentValues values) {
        try {
            if (database.insert(tableName, null, values) == -1) {
                return false;
            }
            values.clear();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * True even when no row matched; false only when delete threw.
     */
    public boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {
        try {
            database.delete(tableName, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean execSqlSafe(String sql) {
        try {
            database.execSql(sql);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unlike execSqlSafe it returns nothing; failures are only printed.
     */
    public void execSqlQuietly(String sql) {
        try {
            database.execSql(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
