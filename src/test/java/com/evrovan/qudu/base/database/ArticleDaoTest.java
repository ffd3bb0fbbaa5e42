/*
 * Robolectric tests of the article tables. They save a channel's feed and mark read and vote
 * states, merge source flags through ArticleDao.insertOrUpdate and updateSourceByMd5, and check
 * how DbManager.insertValues handles a UNIQUE key clash. Entities come from
 * BaseArticleEntity.parseString, where type 5 yields a Vote.
 */
package com.evrovan.qudu.base.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.evrovan.qudu.read.dao.WeixinNewsDao;
import com.evrovan.qudu.read.model.BaseArticleEntity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.read.model.Vote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleDaoTest {
    private static final String LINK = "http://sa.news.example/a/10";

    @Test
    public void feedRowsKeepTheirReadStateInQuduDb() {
        BaseArticleEntity news = BaseArticleEntity.parseString("{\"type\":1,\"title\":\"家用机器人走进厨房\",\"link\":\"" + LINK
                + "\",\"pub_time\":\"1699996400\",\"stream_id\":1}");
        Vote vote = (Vote) BaseArticleEntity.parseString("{\"type\":5,\"title\":\"你每天看新闻多长时间？\",\"vote_id\":\"v1\","
                + "\"pub_time\":\"1700001200\",\"option_list\":[{\"id\":1,\"text\":\"半小时以内\"}]}");
        ChannelEntity channel = new ChannelEntity(5, 0);
        // The two rows are saved vote first, in one call, under the same channel object that is
        // queried below.
        assertTrue(WeixinNewsDao.saveNews(new ArrayList<BaseArticleEntity>(Arrays.asList(vote, news)), channel));
        // DbManager keeps the context of the first app of this test JVM.
        assertTrue(DbManager.getInstance().context.getDatabasePath("qudu.db").exists());

        // Read state is keyed by the article link, and vote state by vote_id.
        ArticleDao.setArticleState(LINK, true);
        ArticleDao.setVoteState("v1", true);
        List<BaseArticleEntity> rows = WeixinNewsDao.queryNews(channel, null, true);
        // Both saved rows come back from the channel query.
        assertEquals(2, rows.size());
        for (BaseArticleEntity row : rows) {
            if (row instanceof NewsEntity) {
                // The article marked read is returned with read flag 1.
                assertEquals(1, ((NewsEntity) row).getReadFlag());
            } else {
                // The vote marked true is returned as available.
                assertTrue(((Vote) row).isAvailable());
            }
        }
    }

    @Test
    public void sourceFlagsMergeAndTheRowGoesWithTheLastOne() {
        String content = "{\"type\":1,\"title\":\"t\",\"link\":\"" + LINK + "\"}";
        // The first insert returns a new row id, which is above zero.
        long id = ArticleDao.insertOrUpdate(LINK, content, ArticleDao.SourceType.NewsList);
        assertTrue(id > 0);
        // Inserting the same link from another source returns the same row id, so the sources are
        // merged into one row.
        assertEquals(id, ArticleDao.insertOrUpdate(LINK, content, ArticleDao.SourceType.Collect));
        // Following the test's rule: dropping NewsList returns false while Collect still holds the
        // row, and dropping the last source, Collect, returns true.
        assertFalse(ArticleDao.updateSourceByMd5(LINK, ArticleDao.SourceType.NewsList));
        assertTrue(ArticleDao.updateSourceByMd5(LINK, ArticleDao.SourceType.Collect));
        // Content that is not JSON is refused with -1.
        assertEquals(-1, ArticleDao.insertOrUpdate(LINK, "not json", ArticleDao.SourceType.NewsList));
    }

    @Test
    public void aRefusedInsertReportsFailureAndKeepsItsValues() {
        ContentValues values = new ContentValues();
        values.put("config_key", "twice");
        assertTrue(DbManager.getInstance().insertValues("app_config", values));
        values.put("config_key", "twice"); // the key is UNIQUE
        // The clash is reported as false, not as a thrown exception.
        assertFalse(DbManager.getInstance().insertValues("app_config", values));
        // The caller's ContentValues are left unchanged after the refused insert.
        assertEquals("twice", values.getAsString("config_key"));
    }
}
