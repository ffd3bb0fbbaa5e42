/*
 * Declares the methods that a web page's JavaScript can call on the app. They cover comments,
 * image viewing and loading, sharing, device identity, opening pages and closing the screen. Many
 * take a JSON string, and several take the name of a JavaScript function that receives the result
 * later instead of a return value.
 */
package com.evrovan.qudu.base;

/**
 * javascript调用Android的接口
 */
public interface JSInvoker {

    /**
     * Name under which WebActivity registers the implementation, so the page calls it as
     * JSInvoker.method(...).
     */
    String API_NAME = "JSInvoker";

    @Deprecated
    void weixin_onGetSid(String callback, String sid);

    void weixin_openAllComment(String data);

    void weixin_openSubmitComment(String data);

    void weixin_replyComment(String data);

    void weixin_praise(String data);

    void weixin_onGetReportUri(String curUrl, String jsUrl);

    void showToast(String string);

    void weixin_isSubscribeGZH(String gzhId, String callback);

    void weixin_subscribeGZH(String gzhId, String callback);

    void weixin_unSubscribeGZH(String gzhId, String callback);

    void weixin_openImageList(String json);

    void weixin_loadImg(String json, String callback);

    /**
     * This getter and the next three return their value straight to the calling script, with no
     * callback.
     */
    String getVersionCode();

    String getSystemInfo();

    String getMid();

    String getEntryptMid();

    String getEncryptStr(String str);

    void weixin_openWeixinNews(String json);

    void weixin_openUrl(String json);

    /**
     * js动态调用检测是否安装分享客户端接口
     * @param params
     *          分享平台标识
     * @param callback
     *          js回调函数名
     */
    void checkPlatformValid(String params, String callback);

    /**
     * js动态调用分享对话框接口
     * @param params
     *          包含分享的各种数据, 如url、title等
     * @param callback
     *          js回调函数名
     */
    void openShareDialog(String params, String callback);

    /**
     * js动态调用分享接口
     * @param params
     *          包含platformType及分享的各种数据的json
     * @param callback
     *          js回调函数名
     */
    void shareToPlatform(String params, String callback);

    void moodVote(String string);

    void viewOriginal(String string);

    void finishPage();
}
