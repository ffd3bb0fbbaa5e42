package com.evrovan.qudu.offline;

import com.evrovan.qudu.base.net.FailedInfo;

/**
 * 离线下载回调
 */
public interface OfflineCallback {
    /**
     * 成功
     * @param result 内容
     * @param articleId 标示
     */
    void onSuccess(String result, String articleId);

    /**
     * 失败
     * @param failedInfo 错误信息
     * @param result 内容
     * @param articleId 标示
     */
    void onError(FailedInfo failedInfo, String result, String articleId);
}
