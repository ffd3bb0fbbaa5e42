package com.evrovan.qudu.offline;

import com.evrovan.qudu.utils.Logger;
import com.taltevel.common.util.UrlUtil;

/**
 * 离线缓存实现
 */
class ArticleCacheImpl implements ArticleCache {
    /**
     * All three methods map the id through UrlUtil.toKey, so storing, checking and reading the
     * same id all use one key.
     */
    @Override
    public boolean isCached(String articleId) {
        String url = UrlUtil.toKey(articleId);

        Logger.d("devuser", "isCached=" + url);
        return OfflineCache.hasKey(url);
    }

    @Override
    public boolean storeArticle(String articleId, String result) {
        String url = UrlUtil.toKey(articleId);
        Logger.d("devuser", "storageArticle=" + url);
        return OfflineCache.saveContent(url, result);
    }

    @Override
    public String getArticle(String articleId) {
        String url = UrlUtil.toKey(articleId);
        Logger.d("devuser", "getArticle=" + url);
        return OfflineCache.getContent(url);
    }
}
