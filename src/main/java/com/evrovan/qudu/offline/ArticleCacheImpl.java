/*
 * Implements the article store by turning each identifier into a key with UrlUtil.toKey, logging
 * that key, and passing the check, save or read to OfflineCache.
 */
package com.evrovan.qudu.offline;

import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.util.UrlUtil;

/**
 * 离线缓存实现
 */
class ArticleCacheImpl implements ArticleCache {
    @Override
    public boolean isCached(String articleId) {
        // All three methods use the same toKey mapping, so a key saved by storeArticle is the one
        // isCached and getArticle look for.
        String key = UrlUtil.toKey(articleId);

        Logger.d("devuser", "isCached=" + key);
        return OfflineCache.hasKey(key);
    }

    @Override
    public boolean storeArticle(String articleId, String result) {
        String key = UrlUtil.toKey(articleId);
        Logger.d("devuser", "storageArticle=" + key);
        return OfflineCache.saveContent(key, result);
    }

    @Override
    public String getArticle(String articleId) {
        String key = UrlUtil.toKey(articleId);
        Logger.d("devuser", "getArticle=" + key);
        return OfflineCache.getContent(key);
    }
}
