/*
 * Stores articles in one SQLite table, one row per md5 of a caller key, with a bit mask in source
 * recording which lists hold the article. insertOrUpdate adds rows or merges flags into existing
 * ones, and the updateSource methods rewrite the mask through SqlUtils, then delete rows whose
 * mask is 0. The state column is a read flag used by isArticleRead and the two setters. Each
 * method taking a key hashes it with UrlUtil.md5 itself, so callers pass the unhashed key.
 * buildRefQuerySql lets other queries join this table by _id.
 */
package com.evrovan.qudu.base.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.Vote;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.qudu.utils.SqlUtils;
import com.taltevel.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ArticleDao {
    static final String TABLE_NAME = "article";

    // 数据库列
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_MD5 = "md5";
    private static final String COLUMN_CONTENT = "content";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_SOURCE = "source";

    /**
     * Each constant is a separate bit so sources combine in one integer, e.g. an article in
     * History (0x0004) and Collect (0x0010) stores 0x0014.
     */
    public static enum SourceType {
        /* 文章列表 */
        NewsList(0x0001),
        GzhNewsList(0x0002),
        /* 已读文章 */
        History(0x0004),
        /* 分享 */
        Share(0x0008),
        /* 收藏 */
        Collect(0x0010);

        private int flag = 0;

        private SourceType(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
    }

    /**
     * md5 is UNIQUE, so at most one row exists per hashed key; insertOrUpdate relies on this when
     * it looks a row up before inserting.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
                .append(" (")
                .append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COLUMN_MD5).append(" TEXT UNIQUE,")
                .append(COLUMN_CONTENT).append(" TEXT ,")
                .append(COLUMN_TYPE).append(" INTEGER ,")
                .append(COLUMN_STATE).append(" INTEGER default 0 ,")
                .append(COLUMN_SOURCE).append(" INTEGER default 0")
                .append(")");
        return sb.toString();
    }

    /**
     * 插入或更新 article：md5 为本地生成的唯一键；已存在时合并 source 标志，NewsList 来源时更新 content
     * @return 记录的 _id，出错时为 -1
     */
    public static long insertOrUpdate(String key, String content, SourceType sourceType) {
        long ret = -1;
        Cursor curs = null;
        try {
            // content must parse as a JSON object; a parse error is caught below and gives -1.
            // optInt yields 0 when type is absent.
            int t = new JSONObject(content).optInt("type");
            // type 为 5 时以 vote_id 生成 md5
            if (t == 5) {
                // Hashed the same way isArticleRead hashes Vote.getVoteId, so both reach the same
                // row.
                String vid = new JSONObject(content).optString("vote_id");
                key = UrlUtil.md5(vid);
            } else {
                // For every type except 5, the md5 comes from the key argument.
                key = UrlUtil.md5(key);
            }
            curs = DbManager.getDatabase().query(TABLE_NAME,
                    new String[] {COLUMN_ID, COLUMN_MD5, COLUMN_SOURCE},
                    COLUMN_MD5 + "=?", new String[] {key}, null, null, null);
            // For an existing row its _id is returned unchanged and the new flag is ORed in, e.g.
            // stored 0x0004 plus NewsList gives 0x0005; content is replaced only for NewsList and
            // type keeps its old value.
            if (curs.moveToNext()) {
                ret = curs.getLong(curs.getColumnIndex(COLUMN_ID));
                int existSource = curs.getInt(curs.getColumnIndex(COLUMN_SOURCE));
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_SOURCE, existSource | sourceType.getFlag());
                if (sourceType == SourceType.NewsList) {
                    contentValues.put(COLUMN_CONTENT, content);
                }
                DbManager.getDatabase().update(TABLE_NAME, contentValues, COLUMN_MD5 + "=?", new String[] {key});
                return ret;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_MD5, key);
            contentValues.put(COLUMN_CONTENT, content);
            contentValues.put(COLUMN_TYPE, t);
            contentValues.put(COLUMN_SOURCE, sourceType.getFlag());
            // SQLiteDatabase.insert returns -1 on failure, which passes through as the result.
            ret = DbManager.getDatabase().insert(TABLE_NAME, null, contentValues);
        } catch (Exception e) {
            Logger.error("insertOrUpdate article exception : " + e);
            ret = -1;
        } finally {
            if (curs != null) {
                curs.close();
            }
        }

        return ret;
    }

    /**
     * After source is rewritten with the SqlUtils expression, the row is deleted only if source is
     * now 0. True means exactly one row was deleted; false covers a row that keeps other flags or
     * no matching row.
     */
    public static boolean updateSourceByMd5(String md5, SourceType sourceType) {
        md5 = UrlUtil.md5(md5);
        String sql = String.format("UPDATE %s SET %s=%s WHERE %s='%s'", TABLE_NAME,
                COLUMN_SOURCE, SqlUtils.buildFlagExpression(COLUMN_SOURCE, sourceType.getFlag() + ""),
                COLUMN_MD5, md5);
        DbManager.getDatabase().execSql(sql);
        return DbManager.getDatabase().delete(TABLE_NAME,
                COLUMN_MD5 + "=? AND " + COLUMN_SOURCE + "=?", new String[] {md5, "0"}) == 1;
    }

    public static int updateSourceByMd5List(List<String> md5List, SourceType sourceType) {
        List<String> md5ListHash = new ArrayList<>(md5List.size());
        for(String md5 : md5List) {
            md5ListHash.add(UrlUtil.md5(md5));
        }
        String whereClause = SqlUtils.buildInClause(COLUMN_MD5, md5ListHash, 1000, true);
        String sql = String.format("UPDATE %s SET %s=%s WHERE %s", TABLE_NAME,
                COLUMN_SOURCE, SqlUtils.buildFlagExpression(COLUMN_SOURCE, sourceType.getFlag() + ""),
                whereClause);
        DbManager.getDatabase().execSql(sql);
        // This delete is not limited to the listed keys: every row whose source is 0 is removed,
        // and the total count is returned.
        return DbManager.getDatabase().delete(TABLE_NAME,
                COLUMN_SOURCE + "=?", new String[] {"0"});
    }

    public static boolean isArticleRead(BaseArticleEntity entity) {
        boolean flag = false;
        Cursor cs = null;
        // The key is the vote id, so only Vote entities fit here; it is hashed as insertOrUpdate
        // does for type 5.
        String md5 = ((Vote) entity).getVoteId();
        md5 = UrlUtil.md5(md5);
        try {
            cs = DbManager.getDatabase().query(TABLE_NAME, new String[]{COLUMN_STATE}, COLUMN_MD5 + "=?", new String[]{md5}, null, null, null);
            // A missing row leaves state at 0, and a failed query is caught, so both report
            // unread; only state 1 counts as read.
            int state = 0;
            if (cs.moveToNext()) {
                state = cs.getInt(cs.getColumnIndex(COLUMN_STATE));
            }
            if (state == 1) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
        return flag;
    }

    /**
     * A key with no row changes nothing; no row is created. setVoteState below behaves the same
     * way.
     */
    public static void setArticleState(String md5, boolean flag) {
        md5 = UrlUtil.md5(md5);
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, flag ? 1 : 0);
        DbManager.getDatabase().update(TABLE_NAME, values, COLUMN_MD5 + "=?", new String[]{md5});
    }

    public static void setVoteState(String md5, boolean flag) {
        md5 = UrlUtil.md5(md5);
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, flag ? 1 : 0);
        DbManager.getDatabase().update(TABLE_NAME, values, COLUMN_MD5 + "=?", new String[]{md5});
    }

    /**
     * 构建查询参照表state content的sql
     *
     * @param markColumnName 原查询语句中的 mark 字段，该字段对应 article 表的 _id ，通过它在 article 表中查找 state content type
     * @param subQuerySql 原查询语句sql
     * @return 子查询结果左外连接 article 表的sql，结果相当于子查询多了 ref_state ref_content ref_type
     */
    public static String buildRefQuerySql(String markColumnName, String subQuerySql) {
        // Example: markColumnName "mark" with subquery "SELECT * FROM news" gives "SELECT
        // tmpRetTable.*, article.state as ref_state, ... FROM (SELECT * FROM news) tmpRetTable
        // LEFT OUTER JOIN article ON tmpRetTable.mark = article._id"; the outer join keeps
        // unmatched subquery rows with NULL ref_ columns.
        String ret;
        String tempRetTableName = "tmpRetTable";
        String fmt = "SELECT %s.*, %s.state as ref_state, %s.content as ref_content, %s.type as ref_type" +
                " FROM (%s) %s" +
                " LEFT OUTER JOIN %s ON %s.%s = %s._id";
        ret = String.format(fmt, tempRetTableName, TABLE_NAME, TABLE_NAME, TABLE_NAME,
                subQuerySql, tempRetTableName, TABLE_NAME, tempRetTableName, markColumnName, TABLE_NAME);
        Logger.debug("sql = " + ret);

        return ret;
    }
}
