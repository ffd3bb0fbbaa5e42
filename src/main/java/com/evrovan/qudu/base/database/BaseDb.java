/*
 * Opens the app's single SQLite file through an SQLiteOpenHelper and wraps the handle in
 * SqlDatabase. Every SqlDatabase operation first calls ensureOpen, which reopens the writable
 * database if it was closed. The helper creates all app tables when the file is first created, and
 * it drops and recreates them on a downgrade. open() installs a new helper and handle under a
 * class-wide lock and retries once after a pause. SqlDatabase reads that helper from the enclosing
 * instance, so open must run before any query; the constructor makes sure it does.
 */
package com.evrovan.qudu.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrovan.qudu.config.ConfigTable;
import com.evrovan.qudu.collect.CollectDb;
import com.evrovan.qudu.offline.OfflineCache;
import com.evrovan.qudu.offline.ResTable;
import com.evrovan.qudu.read.dao.WeixinChannelDao;
import com.evrovan.qudu.read.dao.WeixinNewsDao;

import java.util.ArrayList;

public class BaseDb {
    protected Context context;
    protected SqlDatabase database;
    private SqliteHelper openHelper;

    private static final Object LOCK = new Object();

    /**
     * The file name and version 2 decide which callback runs; a file with a higher stored version
     * triggers onDowngrade.
     */
    protected class SqliteHelper extends SQLiteOpenHelper {
        Context context = null;

        public SqliteHelper(Context context) {
            super(context, "qudu.db", null, 2);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * The seven CREATE statements come from each table's own class, including ArticleDao's
         * article table.
         */
        private void createTables(SQLiteDatabase db) {
            db.execSQL(WeixinNewsDao.createTableSql());
            db.execSQL(CollectDb.getCreateTableSql());
            db.execSQL(WeixinChannelDao.createTableSql());
            db.execSQL(ResTable.createTableSql());
            db.execSQL(OfflineCache.createTableSql());
            db.execSQL(ConfigTable.createTableSql());
            db.execSQL(ArticleDao.createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade discards all data, since every table is dropped and recreated empty. An
            // exception is only printed, leaving the schema wherever it stopped.
            try {
                dropTables(db);
                createTables(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * 删除表
         */
        private void dropTables(SQLiteDatabase db) {
            // A constraint error on one table is ignored so the remaining tables still get
            // dropped.
            for (String tableName : getTableNames(db)) {
                try {
                    db.execSQL(String.format("DROP TABLE IF EXISTS %s ;", tableName));
                } catch (SQLiteConstraintException ignore) {

                }
            }
            // The article table is dropped again by name; IF EXISTS makes this a no-op when the
            // loop already removed it.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s ;", ArticleDao.TABLE_NAME));
        }

        /**
         * 得到表名
         */
        public ArrayList<String> getTableNames(SQLiteDatabase db) {
            ArrayList<String> list = new ArrayList<String>();
            Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // The framework's metadata table and SQLite's sequence table are skipped, so
                    // only app tables are dropped.
                    if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")) {
                        list.add(name);
                    }
                }
                cursor.close();
            }
            return list;
        }
    }

    public BaseDb(Context ctx) {
        this.context = ctx;
        if (database == null) {
            this.database = new SqlDatabase();
        }
        if (!database.isOpen()) {
            this.open();
        }
    }

    public SqlDatabase getDb() {
        return database;
    }

    /**
     * Each call replaces the helper, which SqlDatabase.ensureOpen later uses to reopen.
     */
    public void open() throws SQLException {
        this.openHelper = new SqliteHelper(this.context);
        // LOCK is static, so opens from all BaseDb instances run one at a time.
        synchronized (LOCK) {
            try {
                if (this.database != null) {
                    if (this.database.isOpen()) {
                        this.database.closeDb();
                    }
                }
                this.database.setDatabase(this.openHelper.getWritableDatabase());
            } catch (Exception e) {
                // One retry after 1.5 seconds; if it fails too, the error is only printed and the
                // next ensureOpen tries to open again.
                try {
                    Thread.sleep(1500);
                    if (this.database != null) {
                        if (this.database.isOpen()) {
                            this.database.closeDb();
                        }
                    }
                    this.database.setDatabase(this.openHelper.getWritableDatabase());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Each method delegates to the SQLiteDatabase after ensureOpen; exceptions from the underlying
     * call reach the caller.
     */
    public class SqlDatabase {
        private SQLiteDatabase db = null;

        /**
         * Reopens through the outer openHelper when the handle is null or closed; failures are
         * printed and then rethrown.
         */
        public void ensureOpen() {
            try {
                if (db == null || !db.isOpen()) {
                    db = openHelper.getWritableDatabase();
                    db.setLockingEnabled(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }

        public void execSql(String sql) throws SQLException {
            ensureOpen();
            db.execSQL(sql);
        }

        public Cursor rawQuery(String sql, String[] sel) {
            ensureOpen();
            return db.rawQuery(sql, sel);
        }

        public boolean isOpen() {
            return (db != null && db.isOpen());
        }

        /**
         * Called only by open under LOCK, after isOpen has shown db is non-null.
         */
        private void closeDb() {
            db.close();
        }

        public void setDatabase(SQLiteDatabase database) {
            this.db = database;
        }

        public Cursor query(String tableName, String[] columns, String selection, String[] selections,
                            String groupBy, String having, String sort) {
            ensureOpen();
            return db.query(tableName, columns, selection, selections, groupBy, having, sort);
        }

        public Cursor queryWithLimit(String tableName, String[] columns, String selection, String[] selections, String groupBy, String having, String sort, String limit) {
            ensureOpen();
            return db.query(tableName, columns, selection, selections, groupBy, having, sort, limit);
        }

        public int update(String tableName, ContentValues values, String whereClause,
                          String[] whereArgs) {
            ensureOpen();
            return db.update(tableName, values, whereClause, whereArgs);
        }

        public long insert(String tableName, String nullColumnHack, ContentValues values) {
            ensureOpen();
            return db.insert(tableName, nullColumnHack, values);
        }

        public int delete(String tableName, String whereClause, String[] whereArgs) {
            ensureOpen();
            return db.delete(tableName, whereClause, whereArgs);
        }

        public void beginTransaction() {
            ensureOpen();
            db.beginTransaction();
        }

        public void setTransactionSuccessful() {
            ensureOpen();
            db.setTransactionSuccessful();
        }

        public void endTransaction() {
            ensureOpen();
            db.endTransaction();
        }
    }

}
