/*
 * Defines the offline article store: a presence check, saving, and lookup by identifier.
 */
package com.evrovan.qudu.offline;

/**
 * 离线缓存接口
 */
public interface ArticleCache {

    // 判断是否有离线缓存
    boolean isCached(String url);

    // 保存文章
    boolean storeArticle(String articleId, String result);

    String getArticle(String articleId);

}
