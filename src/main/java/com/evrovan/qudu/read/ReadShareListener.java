/*
 * Records a tracking event when a share platform is picked for a news article, after the base
 * listener's own onSelected handling; onComplete only passes through to the base class.
 */
package com.evrovan.qudu.read;

import android.text.TextUtils;

import com.evrovan.qudu.base.EventTracker;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.share.DefaultSharePlatformActionListener;
import com.evrovan.qudu.share.core.Platform;

import java.util.HashMap;

public class ReadShareListener extends DefaultSharePlatformActionListener {

    private NewsEntity article;

    public ReadShareListener(NewsEntity article) {
        this.article = article;
    }

    @Override
    public void onSelected(Platform platform, int position) {
        super.onSelected(platform, position);
        String shareEventName = getShareEventName(platform);
        if (!TextUtils.isEmpty(shareEventName)) {
            EventTracker.track(shareEventName);
        }
    }

    /**
     * Five fixed platform display names map to event names by exact string match; any other name
     * returns null, and onSelected then tracks nothing.
     */
    private String getShareEventName(Platform platform) {
        switch (platform.getName()) {
            case "朋友圈": {
                return "readpage_share_friends";
            }
            case "微信": {
                return "readpage_share_wechat_friend";
            }
            case "新浪微博": {
                return "readpage_share_sina";
            }
            case "QQ": {
                return "readpage_share_qq_friend";
            }
            case "QQ空间":{
                return "readpage_share_qzone";
            }
        }
        return null;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> resultMap) {
        super.onComplete(platform, action, resultMap);
    }


}
