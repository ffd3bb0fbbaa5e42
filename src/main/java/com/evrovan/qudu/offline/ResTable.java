/*
 * Records each downloaded resource (type, name, md5) in the wechat_res table and mirrors the names
 * in a list held in memory. isCached answers from that list, which is loaded from the table on
 * first use. saveRes and deleteRes change the table and the list together. Before the first load,
 * the list updates do nothing, and the later load reads the table, which already holds those
 * changes.
 */
package com.evrovan.qudu.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.evrovan.qudu.base.database.DbManager;
import com.evrovan.qudu.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ResTable {

    /**
     * Stays null until the first isCached call. If that load fails it stays null and the load is
     * retried on the next call.
     */
    private static ArrayList<String> resNameCache = null;

    /**
     * res_name has no unique constraint; callers delete before saving to avoid duplicate names.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        sb.append(ResTable._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

        sb.append(ResTable.RES_TYPE).append(" TEXT,");
        sb.append(ResTable.RES_NAME).append(" TEXT,");
        sb.append(ResTable.RES_MD5).append(" TEXT");

        sb.append(")");

        return sb.toString();
    }

    /**
     * 是否已经缓存. 这里只判断数据库表中，缓存文件不在这里判断
     */
    public static boolean isCached(String resName) {
        boolean isCached = false;
        if (!TextUtils.isEmpty(resName)) {
            if (resNameCache == null) {
                resNameCache = loadCacheNames();
            }

            if (resNameCache != null && resNameCache.contains(resName)) {
                isCached = true;
            }
        }
        return isCached;
    }

    private static void addCache(String resName) {
        if (!TextUtils.isEmpty(resName) && resNameCache != null) {
            if (!resNameCache.contains(resName)) {
                resNameCache.add(resName);
            }
        }
    }

    private static void removeCache(String resName) {
        if (!TextUtils.isEmpty(resName) && resNameCache != null) {
            if (resNameCache.contains(resName)) {
                resNameCache.remove(resName);
            }
        }
    }
    
    /**
     * Returns an empty list for an empty table, and null only when the query throws.
     */
    private static ArrayList<String> loadCacheNames() {
        ArrayList<String> results = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[] { ResTable.RES_NAME };
            cursor = DbManager.getDatabase().query(TABLE_NAME, projection, null, null, null, null, null);
            if (cursor != null) {
                results = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                    do {
                        results.add(cursor.getString(cursor.getColumnIndex(RES_NAME)));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Maps each name to its md5, and a later duplicate name overwrites an earlier one. res_type is
     * read from the table but not used. Returns null on failure, which handleResponse treats like
     * an empty table.
     */
    public static HashMap<String, String> loadResHashMap() {
        HashMap<String, String> results = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[] { ResTable.RES_TYPE, ResTable.RES_NAME, ResTable.RES_MD5 };
            cursor = DbManager.getDatabase().query(TABLE_NAME, projection, null, null, null, null, null);
            if (cursor != null) {
                results = new HashMap<String, String>();
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex(RES_NAME));
                        String md5 = cursor.getString(cursor.getColumnIndex(ResTable.RES_MD5));
                        Logger.debug("ResTable -> getResHashMap : " + name + " : " + md5);
                        results.put(name, md5);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * The name is added to the list only when insertValues reports success. Existing rows with the
     * same name are not touched.
     */
    public static boolean saveRes(ResItem resItem) {
        boolean isSaved = false;
        if (resItem == null) {
            isSaved = false;
        } else {
            ContentValues values = new ContentValues();
            values.put(ResTable.RES_TYPE, resItem.getType());
            values.put(ResTable.RES_NAME, resItem.getName());
            values.put(ResTable.RES_MD5, resItem.getMd5());
            isSaved = DbManager.getInstance().insertValues(TABLE_NAME, values);
            if (isSaved) {
                addCache(resItem.getName());
            }
        }
        return isSaved;
    }

    /**
     * sqlEscapeString wraps the name in quotes and doubles inner quotes, so a'b becomes 'a''b'.
     * Every row with that name is deleted.
     */
    public static boolean deleteRes(String resName) {
        boolean isDeleted = false;
        if (TextUtils.isEmpty(resName)) {
            isDeleted = false;
        } else {
            removeCache(resName);
            String deleteSql = new StringBuilder("DELETE FROM ").append(TABLE_NAME).append(" WHERE ").append(ResTable.RES_NAME)
                    .append(" = ").append(DatabaseUtils.sqlEscapeString(resName)).toString();
            isDeleted = DbManager.getInstance().execSqlSafe(deleteSql);
        }
        return isDeleted;
    }

    private static final String TABLE_NAME = "wechat_res";

    private static final String RES_TYPE = "res_type";
    private static final String RES_NAME = "res_name";
    private static final String RES_MD5 = "res_md5";

    private static final String _ID = "_id";
}
