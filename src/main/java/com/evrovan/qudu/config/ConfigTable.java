/*
 * Stores string values by key in one SQLite table of the app database. createTableSql gives the
 * table's DDL, save replaces the row for a key, and load reads it back. AdManager uses it for the
 * app config JSON.
 */
package com.evrovan.qudu.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.qudu.base.database.DbManager;

/**
 * Keeps the latest app config in qudu.db, one row per key, so it is at hand on the next start before the
 * config request answers.
 */
public class ConfigTable {

    private static final String TABLE_NAME = "app_config";
    private static final String _ID = "_id";
    private static final String CONFIG_KEY = "config_key";
    private static final String CONFIG_VALUE = "config_value";

    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        // UNIQUE allows only one row per key; save deletes first so its insert does not collide
        // with an old row.
        sb.append(CONFIG_KEY).append(" TEXT UNIQUE,");
        sb.append(CONFIG_VALUE).append(" TEXT");
        sb.append(")");
        return sb.toString();
    }

    public static boolean save(String key, String value) {
        // Deleting and then inserting replaces the value and gives the row a new _id.
        DbManager.getDatabase().delete(TABLE_NAME, CONFIG_KEY + "=?", new String[] {key});
        ContentValues values = new ContentValues();
        values.put(CONFIG_KEY, key);
        values.put(CONFIG_VALUE, value);
        // The result is whatever DbManager's insert reports.
        return DbManager.getInstance().insertValues(TABLE_NAME, values);
    }

    /**
     * The stored value, or null when there is none.
     */
    public static String load(String key) {
        Cursor cursor = null;
        try {
            cursor = DbManager.getDatabase().query(TABLE_NAME, new String[] {CONFIG_VALUE}, CONFIG_KEY + "=?",
                    new String[] {key}, null, null, null);
            // moveToFirst returns false when nothing matches, so a missing key gives null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any database error is printed and treated as no stored value.
            e.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is also closed after the early return or an error.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }
}
