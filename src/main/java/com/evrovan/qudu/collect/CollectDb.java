/*
 * Keeps the user's collected articles in a local SQLite table, one row per link, with the row id
 * of the article record written through ArticleDao and the collect time. saveCollect checks
 * hasCollect first, then writes the article through ArticleDao and the collect_news row pointing
 * at it inside one transaction. queryCollects joins back to those article rows to rebuild entities
 * newest first. deleteCollect removes rows by link and then updates the article through ArticleDao
 * in the same transaction. Database failures are caught, printed and turned into a default return
 * value.
 */
package com.evrovan.qudu.collect;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evrovan.qudu.base.database.ArticleDao;
import com.evrovan.qudu.base.database.ArticleDao.SourceType;
import com.evrovan.qudu.base.database.DbManager;
import com.evrovan.qudu.read.model.NewsEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollectDb
{
    public final static String TABLE_COLLECT = "collect_news";

    public final static String COL_LINK = "newsLink";

    /**
     * Holds the row id returned by ArticleDao.insertOrUpdate; queryCollects joins on it to read
     * the article JSON.
     */
    public final static String COL_REF_ARTICLE_ID = "ref_article_id";

    /**
     * Declared TEXT and filled with a millisecond count, so ORDER BY compares strings; that
     * matches numeric order while every value has the same number of digits.
     */
    public final static String COL_COLLECT_TIME = "collectTime";// 冗余：便于排序

    /**
     * 获得collect_news的建表语句
     * 
     * @return 建表语句
     */
    public static String getCreateTableSql() {
        // Produces CREATE TABLE IF NOT EXISTS collect_news (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT,newsLink TEXT ,ref_article_id INTEGER ,collectTime TEXT).
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS "); // 不存在才创建，已存在则直接跳过
        buffer.append(TABLE_COLLECT);
        buffer.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        buffer.append(COL_LINK);
        buffer.append(" TEXT ,");
        buffer.append(COL_REF_ARTICLE_ID);
        buffer.append(" INTEGER ,");
        buffer.append(COL_COLLECT_TIME);
        buffer.append(" TEXT");
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Counts rows by fetching the link column of every row and reading the cursor size; returns 0
     * if the query throws.
     */
    public static int countCollects() {
        int num = 0;
        Cursor cursor = null;
        try {
            String columns[] = new String[1];
            columns[0] = COL_LINK;
            cursor = DbManager.getDatabase().query(TABLE_COLLECT, columns, null, null, null, null, null);
            if(cursor != null) {
                num = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing has its own try, so a failure while closing cannot discard the count already
            // read.
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
            }
        }

        return num;
    }

    /**
     * 判断指定的link是否已被收藏
     * @param link 文章link
     * @return 已收藏返回true，否则false
     **/
    public static boolean hasCollect(String link)
    {
        // A null or empty link is never treated as collected.
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = DbManager.getDatabase().query(TABLE_COLLECT, null, COL_LINK + "=?", new String[] {
                    link
            }, null, null, null);
            // Any row with this link counts; a failing query also ends in false, and the cursor is
            // closed in finally either way.
            int count = cursor.getCount();
            if (count > 0) {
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
     * 查询所有的收藏文章列表
     **/
    public static List<CollectEntity> queryCollects()
    {
        List<CollectEntity> entityList = null;
        Cursor cursor = null;
        try {
            // Gives SELECT * FROM collect_news ORDER BY collectTime DESC, newest first.
            String sql = String.format("SELECT * FROM %s ORDER BY %s DESC", TABLE_COLLECT, COL_COLLECT_TIME);
            //用ref_article_id为索引、关联查询
            String queryRef = ArticleDao.buildRefQuerySql(COL_REF_ARTICLE_ID, sql);
            // The wrapped query exposes a ref_content column holding the article's JSON, which the
            // loop reads.
            cursor = DbManager.getDatabase().rawQuery(queryRef, null);
            // The list is created only after the query succeeds, so a failing query returns null
            // rather than an empty list.
            entityList = new ArrayList<CollectEntity>();
            while (cursor.moveToNext()) {
                String collectTime = cursor.getString(cursor.getColumnIndex(COL_COLLECT_TIME));
                String refContent = cursor.getString(cursor.getColumnIndex("ref_content"));
                // Rows the parser returns null for are skipped; a JSON error is caught outside the
                // loop, so it ends reading and the rows gathered so far are returned.
                NewsEntity newsEntity = NewsEntity.PARSER.parse(new JSONObject(refContent));
                if (newsEntity != null) {
                    entityList.add(new CollectEntity(collectTime, newsEntity));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return entityList;
    }
    
    /**
     * 保存一条收藏数据
     * @param entity 收藏数据
     * @return 保存成功返回true
     */
    public static boolean saveCollect(CollectEntity entity)
    {
        // Starts true, so a link that is already collected returns true without writing anything.
        boolean results = true;
        if (entity == null)
            return false;
        
        if (!hasCollect(entity.getLink())) {
            // The article write and the collect row insert share this transaction.
            DbManager.getDatabase().beginTransaction();
            try {
                // Stores the article JSON keyed by its link with the Collect source; -1 means that
                // write failed and no collect row is inserted.
                long articleRowId = ArticleDao.insertOrUpdate(entity.getLink(), entity.getArticle().toJson().toString(), SourceType.Collect);
                if (articleRowId != -1) {
                    ContentValues values = new ContentValues();
                    values.put(COL_LINK, entity.getLink());
                    values.put(COL_REF_ARTICLE_ID, articleRowId);
                    // The entry id holds the collect time as a millisecond string, which becomes
                    // the sort key.
                    values.put(COL_COLLECT_TIME, entity.getEntryId());
                    long insertRes = DbManager.getDatabase().insert(
                            TABLE_COLLECT,
                            null,
                            values);
                    results = insertRes != -1;
                } else {
                    results = false;
                }
                DbManager.getDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                results = false;
            }
            finally {
                DbManager.getDatabase().endTransaction();
            }
        }

        return results;
    }
    
    /**
     * 保存更多信息列表
     * @param entities 各消息
     **/
    public static void saveCollects(List<CollectEntity> entities)
    {
        // A null or empty list does nothing.
        if (entities != null && entities.size() > 0) {
            // Each saveCollect opens a transaction nested in this one, so all the inserts commit
            // together when this outer transaction ends.
            DbManager.getDatabase().beginTransaction();
            try {
                for (CollectEntity entity : entities) {
                    // Per-entry results are ignored; links already collected are skipped by
                    // saveCollect's hasCollect check.
                    saveCollect(entity);
                }
                DbManager.getDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbManager.getDatabase().endTransaction();
            }
        }

    }
    
    /**
     * 删除一条收藏数据
     * @param link 待删除数据的link
     * @return 若删除成功则返回true
     **/
    public static boolean deleteCollect(String link)
    {
        // Stays false for an empty link or when the delete statement fails.
        boolean results = false;
        if (!TextUtils.isEmpty(link)) {
            DbManager.getDatabase().beginTransaction();
            try {
                // link中的单引号需转义
                String clause = CollectDb.COL_LINK + " = '" + link.replace("'", "''") + "'";

                results = DbManager
                        .getInstance()
                        .execSqlSafe("DELETE FROM " + TABLE_COLLECT + " WHERE " + clause);
                // ArticleDao is updated only after the delete reported success.
                if (results) {
                    ArticleDao.updateSourceByMd5(link, SourceType.Collect);
                }
                DbManager.getDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbManager.getDatabase().endTransaction();
            }
        }
        return results;
    }
}
