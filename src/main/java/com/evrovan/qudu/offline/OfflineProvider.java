/*
 * Hands out the offline module's shared fetcher, article cache and resource store. All three sit
 * in one nested holder class, so the first call to any getter creates all of them, once.
 */
package com.evrovan.qudu.offline;

/**
 * 获取离线依赖的模块
 */
public class OfflineProvider {

    public static OfflineFetcher getFetcher() {
        return ProviderHolder.fetcher;
    }

    public static ArticleCache getArticleCache() {
        return ProviderHolder.articleCache;
    }

    public static ResSource getResourceStore() { return ProviderHolder.resourceStore; }

    private static class ProviderHolder {

        private static final OfflineFetcher fetcher = new OfflineManager();
        private static final ArticleCache articleCache = new ArticleCacheImpl();
        private static final ResSource resourceStore = new com.evrovan.qudu.offline.ResManager();

    }
}
