/*
 * Stores per-channel news list entries in the news_weixin table. Each row holds channel id and
 * subid, a link, a publish time and col_ref_id, the id of the article body kept by ArticleDao.
 * saveNews trims the channel to a size cap, then saveNewsItem stores each body through ArticleDao
 * before writing its list row. queryNewsFiltered reads a page of up to 16 rows, newest first, and
 * getNewsPosition turns the last link shown into that page's offset. clearChannel and
 * removeNewsByLinks delete rows by link and pass the same links to
 * ArticleDao.updateSourceByMd5List.
 */
package com.evrovan.qudu.read.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.evrovan.qudu.base.database.ArticleDao;
import com.evrovan.qudu.base.database.DbManager;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.Vote;
import com.taltevel.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class WeixinNewsDao {
    private static final String NEWS_WEIXIN_TABLE = "news_weixin";
    /**
     * Cap on rows kept per channel. Each saveNews call reassigns it (800 for the default channel,
     * 160 otherwise), so it holds the value set by the last save.
     */
    public static int maxNewsCount = 800;
    
    public static String createTableSql()
    {
        StringBuffer ret = new StringBuffer();
        ret.append("CREATE TABLE IF NOT EXISTS ").append(NEWS_WEIXIN_TABLE)
        .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
            .append("channel_id").append(" INTEGER default -1,")
            .append("channel_subid").append(" INTEGER default -1,")
            .append("news_link").append(" TEXT ,")
            .append("col_ref_id").append(" INTEGER ,")
            .append("news_time").append(" TEXT")
            .append(")");
        return ret.toString();
    }

    /**
     * Reads the first page (empty link with isFront true gives offset 0) and returns the stream id
     * of its second entry, not the first. Returns -1 when that page has fewer than two entries.
     */
    public static int getLastRefId(ChannelEntity channelEntity) {
        int lastRefId = -1;
        ArrayList<BaseArticleEntity> list = queryNews(channelEntity, "", true);
        if (list != null && list.size() > 1) {
            BaseArticleEntity entity = list.get(1);
            if (entity != null) {
                lastRefId = entity.getStreamId();
            }
        }

        return lastRefId;
    }
    
    
    public static ArrayList<BaseArticleEntity> queryNews(ChannelEntity channelEntity,
                                                         String lastLink,
                                                         boolean isFront)
    {
        return queryNewsFiltered(channelEntity, lastLink, null, isFront);
    }

    /**
     * Returns an empty list, never null, when nothing matches or the query throws. Each row's
     * ref_content JSON is parsed into an article, and rows where parseString returns null are
     * dropped, so a page can hold fewer than 16 items.
     */
    public static ArrayList<BaseArticleEntity> queryNewsFiltered(ChannelEntity channelEntity,
                                                                 String lastLink,
                                                                 int[] filterTypes,
                                                         boolean isFront)
    {
        Cursor cursor = null;
        ArrayList<BaseArticleEntity> recordList = new ArrayList<BaseArticleEntity>();
        try
        {
            //两次数据库查询，更好的做法是在一次查询中完成
            int index = getNewsPosition(channelEntity, lastLink, isFront);
            Log.d("dbtrace", "index = " + index);
            int pageSize = 16;

            // The ordering by news_time DESC matches the one getNewsPosition uses to find the
            // offset. For example, index 4 with pageSize 16 gives LIMIT 4,16, which returns rows 4
            // through 19 counting from 0.
            String sql = String.format("SELECT * FROM %s %s", NEWS_WEIXIN_TABLE,
                    " WHERE channel_id=" + channelEntity.getId()
                            + " AND channel_subid=" + channelEntity.getSubId()
                            + " ORDER BY news_time DESC LIMIT " + index + "," + pageSize);
            // ArticleDao.buildRefQuerySql rewrites the query around col_ref_id. The loop below
            // reads ref_content, ref_state and ref_type, so the rewritten query must expose those
            // columns.
            sql = ArticleDao.buildRefQuerySql("col_ref_id", sql);
            cursor = DbManager.getDatabase().rawQuery(sql, null);

            while (cursor.moveToNext())
            {
                String content = cursor.getString(cursor.getColumnIndex("ref_content"));
                int readFlag = cursor.getInt(cursor.getColumnIndex("ref_state"));
                cursor.getInt(cursor.getColumnIndex("ref_type"));

                BaseArticleEntity article = BaseArticleEntity.parseString(content);
                if (article != null) {
                    // the type comparison has no effect; every parsed item is kept
                    if (ArrayUtils.isNotEmpty(filterTypes)) {
                        for (int filterType : filterTypes) {
                            if (filterType == article.getType()) {
                            }
                        }
                    }

                    // ref_state becomes the read flag for news items, and for votes a value of 1
                    // marks them selected.
                    if (article instanceof NewsEntity) {
                        ((NewsEntity) article).setReadFlag(readFlag);
                    } else if (article instanceof Vote) {
                        ((Vote) article).setSelected(readFlag==1);
                    }
                    
                    recordList.add(article);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        return recordList;
    }
    
    /**
     * 删除指定频道的新闻
     */
    public static boolean clearChannel(ChannelEntity channel)
    {
        // Collects all the channel's links first and deletes by them. Returns false when the
        // channel has no stored rows.
        List<String> linkList = queryLinks(channel);
        return deleteByLinks(linkList, channel);
    }
    
    /**
     * Returns the offset of the row just after link, in the channel's news_time descending order.
     * Returns 0 when isFront is true, when the link is not found, or on any exception, so the
     * caller starts again at the first page.
     */
    public static int getNewsPosition(ChannelEntity channelEntity,
                                      String link,
                                      boolean isFront){
        int index = 0;
        Cursor cursor = null;
        if(!isFront){
            try
            {
                String selection = "channel_id =? and channel_subid =?";
                String[] selectionArgs = {channelEntity.getId()+"", channelEntity.getSubId()+""};
                int count = 0;
                cursor = DbManager.getDatabase().queryWithLimit(NEWS_WEIXIN_TABLE,
                        null, selection, selectionArgs, null, null, "news_time desc", null);
                if (null != cursor && cursor.moveToFirst())
                {
                    count = cursor.getCount();
                    
                    for (int i = 0; i < count; i++)
                    {
                        String indexLink = cursor.getString(cursor.getColumnIndex("news_link"));
                        if(indexLink.equals(link)){
                            // Adding 1 makes the next page begin after the matched row. For
                            // example, a match at i = 3 gives offset 4.
                            index = i+1;
                            break;
                        }
                        cursor.moveToNext();
                        
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            finally
            {
                if (null != cursor)
                {
                    cursor.close();
                }
            }
        }
        return index;
    }
    
    /**
     * 计算指定频道下的新闻记录总数
     */
    private static int countNews(ChannelEntity channel)
    {
        // Counts by querying every matching row and reading getCount. Any exception gives 0, and
        // saveNews then trims no old rows.
        Cursor cursor = null;
        try
        {
            cursor = DbManager.getDatabase().query(NEWS_WEIXIN_TABLE, null,
                    "channel_id=? AND channel_subid=?",
                    new String[] { String.valueOf(channel.getId()), String.valueOf(channel.getSubId()) },
                    null, null, null);
            return cursor.getCount();
        }
        catch (Exception e)
        {
            return 0;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }
    
    /**
     * 删除旧新闻
     */
    public static boolean deleteOldNews(ChannelEntity channel, int deleteCount)
    {
        try
        {
            // Deletes the deleteCount rows with the smallest news_time in ascending order.
            // news_time is a TEXT column, so rows are ordered by string comparison. A deleteCount
            // of 0 removes nothing.
            String sql = "DELETE FROM " + NEWS_WEIXIN_TABLE
                    + " WHERE _ID IN (SELECT _ID FROM " + NEWS_WEIXIN_TABLE
                    + " WHERE channel_id=" + channel.getId()
                    + " AND channel_subid=" + channel.getSubId()
                    + " ORDER BY news_time LIMIT 0," + deleteCount + ")";

            DbManager.getDatabase().execSql(sql);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    //-----------------------
    //批量保存新闻列表
    //-----------------------
    public static boolean saveNews(List<BaseArticleEntity> newsList, ChannelEntity channelEntity)
    {
        if (channelEntity.isSameChannel(ChannelEntity.createDefault()))
        {
            maxNewsCount = 800;
        }
        else 
        {
            maxNewsCount = 160;
        }
        
        //删除多余的新闻记录，保证新闻总量在指定范围内
        int newsCount = newsList.size();
        DbManager.getDatabase().beginTransaction();
        try
        {
            // Example with a cap of 160: 200 new items clear the channel and keep the first 160
            // items of the list. With 20 new items and 150 stored, the total of 170 deletes the 10
            // oldest rows first.
            if (newsCount > maxNewsCount)
            {
                //如果最新新闻数量大于规定的最大记录数，则先删除该频道下所有新闻，取前面部分存起来
                clearChannel(channelEntity);
                newsList = newsList.subList(0, maxNewsCount);
            }
            else 
            {
                //否则，看删除了旧新闻之后能否将该组新闻存入
                int todalCount = countNews(channelEntity) + newsCount;
                if (todalCount > maxNewsCount)
                {
                    deleteOldNews(channelEntity, todalCount - maxNewsCount);
                }
            }

            // Items of type -1 are skipped here, but they were still counted in the trimming
            // above. A false result from saveNewsItem does not stop the loop.
            for(BaseArticleEntity item: newsList){
                if (item.getType() != -1) {
                    saveNewsItem(channelEntity, item);
                }
            }

            // Returns true once every item has been attempted. Any exception returns false, and
            // endTransaction then runs without the success mark.
            DbManager.getDatabase().setTransactionSuccessful();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            DbManager.getDatabase().endTransaction();
        }
    }
    
    /**
     * 保存一条新闻记录
     */
    private static boolean saveNewsItem(ChannelEntity channelEntity,
                                 BaseArticleEntity item)
    {
        // The body is stored first so its id can go into col_ref_id. A result of -1 means no id
        // was returned, and then no list row is written.
        long refRecordId = saveRefContent(item);

        boolean ret = false;
        // Type 5 items are cast to Vote and stored under their vote id instead of their link, so
        // deletes by link match votes by that id.
        boolean isVote = item.getType() == 5;
        if (refRecordId != -1)
        {
            ContentValues values = new ContentValues();
            values.put("channel_id", channelEntity.getId());
            values.put("channel_subid", channelEntity.getSubId());
            values.put("news_link", isVote ? ((Vote) item).getVoteId() : item.getLink());
            values.put("news_time", item.getPubTime());
            values.put("col_ref_id", refRecordId);
            long newId = DbManager.getDatabase().insert(NEWS_WEIXIN_TABLE, null, values);
            ret = (newId != -1);
        }
        return ret;
    }

    public static long saveRefContent(BaseArticleEntity item) {
        // Stores the body under the item's link as JSON text with source NewsList, and returns the
        // row id that ArticleDao gives back.
        return ArticleDao.insertOrUpdate(item.getLink(), item.toJson().toString(),
                ArticleDao.SourceType.NewsList);
    }
    
    /**
     * 先筛出数据库中已有的链接，再删除该频道下这些链接的新闻记录
     */
    public static boolean removeNewsByLinks(List<String> linkList, ChannelEntity channelEntity)
    {
        //删除之前，先看看数据库中有没有
        List<String> linkFiltedList = queryExistingLinks(linkList, channelEntity);
        // queryExistingLinks returns null for a null or empty list or a null channel, and
        // deleteByLinks then returns false.
        return deleteByLinks(linkFiltedList, channelEntity);
    }
    
    /**
     * 删除该频道下指定链接的新闻记录，并更新这些链接的来源标记
     */
    private static boolean deleteByLinks(List<String> linkList, ChannelEntity channelEntity)
    {
        // Returns false only for a null or empty list, which also keeps buildInClause from
        // producing an empty IN().
        if (linkList == null || linkList.size() <= 0)
        {
            return false;
        }
        
        DbManager.getDatabase().beginTransaction();
        try
        {
            // The argument layout is id, subid, then each link in order, matching the two fixed
            // placeholders and then the ones from buildInClause. For example, 3 links give 5
            // arguments.
            String[] whereArgs = new String[linkList.size() + 2];
            whereArgs[0] = channelEntity.getId()+"";
            whereArgs[1] = channelEntity.getSubId()+"";
            for (int i = 0; i < linkList.size(); i++)
            {
                whereArgs[i + 2] = linkList.get(i);
            }
            DbManager.getInstance().deleteRows(NEWS_WEIXIN_TABLE, "channel_id =? and channel_subid =? and news_link IN(" + buildInClause(linkList) + ")", whereArgs);
            // Runs inside the same transaction as the row delete above.
            ArticleDao.updateSourceByMd5List(linkList, ArticleDao.SourceType.NewsList);
            
            DbManager.getDatabase().setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            DbManager.getDatabase().endTransaction();
        }
        return true;
    }
    
    /**
     * Returns the links from the given list that are stored for this channel, in the order the
     * database returns them. Returns an empty list when none match or the query throws.
     */
    private static List<String> queryExistingLinks(List<String> linkList, ChannelEntity channelEntity)
    {
        if (linkList == null || linkList.size() == 0 || channelEntity == null)
        {
            return null;
        }
        
        Cursor cursor = null;
        List<String> retLinkList = new ArrayList<String>();
        try
        {
            // %1$s appears twice, as the selected column and as the IN target. The arguments are
            // laid out as in deleteByLinks: id, subid, then the links.
            String sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s=? AND %1$s IN(%5$s)",
                    "news_link",
                    NEWS_WEIXIN_TABLE,
                    "channel_id",
                    "channel_subid",
                    buildInClause(linkList));
            String[] selectionArgs = new String[linkList.size() + 2];
            selectionArgs[0] = String.valueOf(channelEntity.getId());
            selectionArgs[1] = String.valueOf(channelEntity.getSubId());
            for (int i = 0; i < linkList.size(); i++)
            {
                selectionArgs[i + 2] = linkList.get(i);
            }
            cursor = DbManager.getDatabase().rawQuery(sql, selectionArgs);
            
            if (null != cursor)
            {
                while (cursor.moveToNext())
                {
                    retLinkList.add(cursor.getString(0));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        
        return retLinkList;
    }
    
    /**
     * 查询指定频道下所有信息条目的唯一链接
     */
    private static List<String> queryLinks(ChannelEntity channel)
    {
        // A null channel returns null, which deleteByLinks treats the same as an empty list.
        if(channel == null)
        {
            return null;
        }
        
        List<String> linkList = new ArrayList<String>();
        
        Cursor cursor = null;
        try
        {
            String[] whereArgs = { channel.getId()+"", channel.getSubId()+""};
            
            cursor = DbManager.getDatabase().queryWithLimit(NEWS_WEIXIN_TABLE, new String[] {"news_link"},
                    "channel_id =? and channel_subid =?", whereArgs, null, null, null, null);
            
            if (null != cursor)
            {
                while (cursor.moveToNext())
                {
                    linkList.add(cursor.getString(0));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        
        return linkList;
    }
    
    /**
     * 构建IN语句子句
     */
    private static String buildInClause(List<String> valueList)
    {
        // Produces one placeholder per value, joined by commas. For example, 3 values give
        // "?,?,?". Both callers reject empty lists before calling it.
        StringBuilder ret = new StringBuilder();
        int size = valueList.size();
        for (int i = 0; i < size; i++)
        {
            ret.append("?");
            if (i < size - 1) {
                ret.append(",");
            }
        }
        return ret.toString();
    }
   
}
