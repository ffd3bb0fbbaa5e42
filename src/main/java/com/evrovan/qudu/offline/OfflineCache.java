/*
 * Stores string content under string keys in an SQLite table and evicts the least recently used
 * rows once the table is full. Recency comes from the pointer column: every save and every
 * successful read stamps the row with the next value of a counter kept in AppPrefs, so a larger
 * pointer means more recent use. saveContent runs the trim and the insert-or-update inside one
 * transaction. getContent and hasKey query without one.
 */
package com.evrovan.qudu.offline;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.base.database.DbManager;

public class OfflineCache {
    private static final String TABLE_NAME = "offline_cache";
    private static final String _ID = "_id";
    private static final String KEY = "key";
    private static final String CONTENT = "content";
    private static final String POINTER = "pointer";

    // 最大的缓存的列表数量
    private static int maxCount = 800;
    // 每次删除的列表数量
    private static int trimBatch = 10;

    /**
     * The key column has no unique constraint; one row per key holds only because saveContent
     * checks hasKey before choosing between update and insert.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

        sb.append(KEY).append(" TEXT , ");
        sb.append(CONTENT).append(" TEXT , ");
        sb.append(POINTER).append(" INTEGER default 0");

        sb.append(")");

        return sb.toString();
    }

    /**
     * The transaction is marked successful only when the update or insert reports success. If
     * either fails or throws, endTransaction rolls back the trim as well, leaving the table
     * exactly as it was.
     */
    public static boolean saveContent(String key, String content) {
        boolean success = true;
        DbManager.getDatabase().beginTransaction();
        try {
            // 缓存已满，删除一些较旧的记录
            if (countRows() >= maxCount) {
                trimOldest();
            }

            if (hasKey(key)) {
                success = updateContent(key, content);
            } else {
                success = insertContent(key, content);
            }
            if (success) {
                DbManager.getDatabase().setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            DbManager.getDatabase().endTransaction();
        }
        return success;
    }

    /**
     * Returns null when the key is absent or the query throws. A null key is queried as the text
     * "null" by String.valueOf.
     */
    public static String getContent(String key) {
        String content = null;

        Cursor cursor = null;
        try {
            cursor = DbManager.getDatabase().query(TABLE_NAME, null, KEY + "=?",
                    new String[] { String.valueOf(key) }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    content = cursor.getString(cursor.getColumnIndex(CONTENT));
                    // 更新最近读取的pointer
                    updateContent(key, content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return content;
    }

    /**
     * Any exception is logged and reported as false, the same as a missing key.
     */
    public static boolean hasKey(String key) {
        Cursor cursor = null;
        try {
            cursor = DbManager.getDatabase().query(TABLE_NAME, null, KEY + "=?",
                    new String[] { String.valueOf(key) }, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Loads a cursor over every row just to read its count. A failure yields 0, which means
     * saveContent skips trimming.
     */
    private static int countRows() {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = DbManager.getDatabase().query(TABLE_NAME, null, null, null, null, null, null);
            result = cursor.getCount();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 0;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    /**
     * Builds "delete from offline_cache where _id in (select _id from offline_cache order by
     * pointer limit 0,10)". The ascending pointer order removes the 10 rows with the smallest,
     * oldest stamps. saveContent ignores the returned flag.
     */
    private static boolean trimOldest() {
        boolean success = true;
        try {
            StringBuilder sbSql = new StringBuilder("delete from ").append(TABLE_NAME);
            sbSql.append(" where ");
            sbSql.append(_ID);
            sbSql.append(" in (select _id from ").append(TABLE_NAME);
            sbSql.append(" order by ").append(POINTER).append(" limit");
            sbSql.append(" 0,");
            sbSql.append(trimBatch);
            sbSql.append(")");

            DbManager.getDatabase().execSql(sbSql.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Errors are swallowed silently. The AppPrefs pointer counter is not reset, so stamps keep
     * rising after a clear.
     */
    public static void clearAll() {
        try {
            DbManager.getInstance().execSqlQuietly("DELETE FROM " + TABLE_NAME);
        } catch (Exception e) {
        }
    }

    private static boolean updateContent(String key, String content) {
        boolean success = true;
        try {
            ContentValues values = new ContentValues();
            values.put(CONTENT, content);
            values.put(POINTER, nextPointer());
            DbManager.getDatabase().update(TABLE_NAME, values, KEY + "=?", new String[] { key });
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    private static boolean insertContent(String key, String content) {
        boolean success = true;
        try {
            ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(CONTENT, content);
            values.put(POINTER, nextPointer());
            success = DbManager.getDatabase().insert(TABLE_NAME, null, values) != -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }
    
    /**
     * Read, increment and write back through AppPrefs: a stored value of 41 is saved and returned
     * as 42. The counter therefore survives restarts and keeps pointer order monotonic across
     * sessions.
     */
    private static int nextPointer() {
        int ptr = AppPrefs.getInstance().getOfflineCachePointer();
        ptr++;
        AppPrefs.getInstance().setOfflineCachePointer(ptr);
        return ptr;
    }
}
