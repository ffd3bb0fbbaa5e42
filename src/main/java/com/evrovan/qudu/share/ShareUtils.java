/*
 * Registers the five share platforms with ShareSDK from one context. Each platform gets a
 * PlatformSettings holding an index, its key and secret pair and the app name, plus an attached
 * ShareIconItem whose type equals that platform's map key. The name-keyed map is then handed to
 * ShareSDK.init. ShareDialog reads the attached items back to draw its grid and resolves a tapped
 * item through its type, so each item type must match its key.
 */
package com.evrovan.qudu.share;

import android.content.Context;

import com.evrovan.qudu.R;
import com.evrovan.qudu.share.core.PlatformSettings;
import com.evrovan.qudu.share.core.ShareSDK;

import java.util.HashMap;

/**
 * 分享的初始化和控制
 *
 */
public class ShareUtils {

    /**
     * Both weixin settings use this key pair, and QQ and QZone share theirs.
     */
    private static final String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_KEY";

    private static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

    private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    private static final String QQ_APP_SECRET = "YOUR_QQ_APP_SECRET";

    private static final String SINAWEIBO_APP_KEY = "YOUR_SINAWEIBO_APP_KEY";

    private static final String SINAWEIBO_APP_SECRET = "YOUR_SINAWEIBO_APP_SECRET";

    /**
     * Distinct indexes, one per platform, passed to each PlatformSettings.
     */
    private static final int INDEX_WEIXIN_FRIEND = 0;
    private static final int INDEX_WEIXIN = 1;
    private static final int INDEX_WEIBO = 2;
    private static final int INDEX_QQ = 3;
    private static final int INDEX_QZone = 4;

    private ShareUtils() {
    }

    public static void initShare(Context context) {
        // A HashMap keeps no order of its own, so the map adds no ordering to the platforms.
        HashMap<String, PlatformSettings> settingsMap = new HashMap<>();

        PlatformSettings weixinSettings = new PlatformSettings(INDEX_WEIXIN,
                WEIXIN_APP_KEY, WEIXIN_APP_SECRET, context.getString(R.string.app_name));
        weixinSettings.setAttachUIObject(createShareIconItem(context,
                "\u5fae\u4fe1", R.string.share_tab_weixin, R.drawable.read_sm_prompt_wx01));

        PlatformSettings weixinFriendsSettings = new PlatformSettings(INDEX_WEIXIN_FRIEND,
                WEIXIN_APP_KEY, WEIXIN_APP_SECRET, context.getString(R.string.app_name));
        weixinFriendsSettings.setAttachUIObject(createShareIconItem(context,
                "\u670b\u53cb\u5708", R.string.share_tab_qq_friends, R.drawable.read_sm_prompt_pyq01));

        PlatformSettings qqSettings = new PlatformSettings(INDEX_QQ,
                QQ_APP_KEY, QQ_APP_SECRET, context.getString(R.string.app_name));
        qqSettings.setAttachUIObject(createShareIconItem(context,
                "QQ", R.string.share_tab_qq, R.drawable.read_sm_prompt_qq01));

        PlatformSettings qzoneSettings = new PlatformSettings(INDEX_QZone,
                QQ_APP_KEY, QQ_APP_SECRET, context.getString(R.string.app_name));
        qzoneSettings.setAttachUIObject(createShareIconItem(context,
                "QQ\u7a7a\u95f4", R.string.share_tab_qzone, R.drawable.read_sm_prompt_kj01));

        PlatformSettings weiboSettings = new PlatformSettings(INDEX_WEIBO,
                SINAWEIBO_APP_KEY, SINAWEIBO_APP_SECRET, context.getString(R.string.app_name));
        weiboSettings.setAttachUIObject(createShareIconItem(context,
                "\u65b0\u6d6a\u5fae\u535a", R.string.share_tab_sinaweibo, R.drawable.read_sm_prompt_wb01));

        // Each key must equal the type of the item attached to the same settings, since grid taps
        // look the platform up by that type and SharePlatformController compares platform names
        // with these literals.
        settingsMap.put("\u5fae\u4fe1", weixinSettings);
        settingsMap.put("\u670b\u53cb\u5708", weixinFriendsSettings);
        settingsMap.put("QQ", qqSettings);
        settingsMap.put("QQ\u7a7a\u95f4",qzoneSettings);
        settingsMap.put("\u65b0\u6d6a\u5fae\u535a", weiboSettings);

        ShareSDK.init(context, settingsMap);
    }

    /**
     * Title and icon are resolved once, at init, with the given context; platformName becomes the
     * item type that later identifies the platform.
     */
    private static ShareIconItem createShareIconItem(Context context, String platformName,
                                            int rstIdOfPlatformText, int rstIdResOfPlatformIcon) {
        ShareIconItem item = new ShareIconItem();
        item.setType(platformName);
        item.setTitle(context.getResources().getString(rstIdOfPlatformText));
        item.setShareIcon(context.getResources().getDrawable(rstIdResOfPlatformIcon));
        return item;
    }
}
