/*
 * Implements the JavaScript bridge for one activity and its web view. Each bridge method parses
 * the page's arguments, usually JSON, and then either returns a string at once or posts work to
 * the main thread to open screens, show dialogs or show toasts. Results that arrive later, from
 * image loading or sharing, become small JSON objects. callbackJs sends them back by running a
 * named JavaScript function in the same web view. Bridge calls arrive off the main thread, so
 * every UI step goes through runOnUiThread or mHandler. Malformed JSON is logged and dropped,
 * usually with no callback.
 */
package com.evrovan.qudu.base;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.app.DeviceIdentity;
import com.evrovan.qudu.offline.OfflineUrls;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.activity.CommentWindowListener;
import com.evrovan.qudu.read.activity.DetailPreViewActivity;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.base.widget.LoadingDialog;
import com.evrovan.qudu.share.DefaultSharePlatformActionListener;
import com.evrovan.qudu.share.ShareDialog;
import com.evrovan.qudu.share.SharePlatformController;
import com.evrovan.qudu.share.core.Platform;
import com.evrovan.qudu.share.core.PlatformRegistryException;
import com.evrovan.qudu.share.core.ShareParams;
import com.evrovan.qudu.share.core.ShareSDK;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.evrovan.qudu.utils.CryptoUtil;
import com.evrovan.qudu.utils.Logger;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.AppUtils;
import com.taltevel.common.util.BitmapUtils;
import com.taltevel.common.util.ToastUtil;
import com.taltevel.common.imagecache.BitmapFilter;
import com.taltevel.common.imagecache.CacheType;
import com.taltevel.common.imagecache.ErrorType;
import com.taltevel.common.imagecache.ImageCacheKeys;
import com.taltevel.common.imagecache.ImageLoadErrorListener;
import com.taltevel.common.imagecache.ImageLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSInvokerImpl implements JSInvoker {

    /**
     * Owns the web view and opens the screens; its type decides whether the comment calls are
     * handled at all.
     */
    private BaseActivity mActivity;
    /**
     * The page in this web view receives every callbackJs result.
     */
    private WebView mWebView;

    /**
     * JSON keys read from the data argument of the comment calls.
     */
    private static final String COMMENT_SID = "sid";
    private static final String COMMENT_TOPICID = "topicId";
    private static final String COMMENT_COMMENTID = "commentId";
    private static final String COMMENT_REPLYID = "replyId";
    private static final String COMMENT_NICKNAME = "replyNickname";
    /**
     * Keys of the image list call: the URL array and the index of the picture to show first.
     */
    private static final String PHOTO_URLS = "array";
    private static final String PHOTO_INDEX = "index";

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this object;
     * WebActivity builds it in onCreate, on the main thread.
     */
    private Handler mHandler; // 用来操作UI线程的Handler

    // 分享结果
    private static final int SHARE_RESULT_SUCCESS = 1;
    /**
     * These codes, together with 1 for success, are sent as {"result": n} to share callbacks;
     * failure also covers bad JSON and exceptions thrown before sharing starts.
     */
    private static final int SHARE_RESULT_FAILED = 2;
    private static final int SHARE_RESULT_CANCEL = 3;

    /**
     * Must run on a thread with a looper, because new Handler() binds to that thread's looper.
     */
    public JSInvokerImpl(BaseActivity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
        this.mHandler = new Handler();
    }

    @JavascriptInterface
    @Override
    public String getVersionCode() {
        // The int version code is turned into a string by concatenation, so 42 becomes "42".
        return "" + (AppUtils.getVersionCode(mActivity));
    }

    @JavascriptInterface
    @Override
    public String getSystemInfo() {
        // Returns the OS release string, not the SDK level.
        return android.os.Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    @Override
    public String getMid() {
        return DeviceIdentity.getDeviceIdentifier();
    }

    @JavascriptInterface
    @Override
    public String getEntryptMid() {
        String entryptMid = "";
        // Any encryption failure is swallowed, so the page gets the initial value instead of an
        // error.
        try {
            entryptMid = CryptoUtil.getInstance().encrypt(DeviceIdentity.getDeviceIdentifier());
        } catch (Exception ignored) {

        }
        return entryptMid;
    }

    @JavascriptInterface
    @Override
    public void showToast(String string) {
        ToastUtil.show(mActivity, string);
    }

    @JavascriptInterface
    @Override
    public String getEncryptStr(String str) {
        String entryptStr = "";
        // Encrypts any text from the page with the same CryptoUtil instance as getEntryptMid, and
        // swallows failures in the same way.
        try {
            entryptStr = CryptoUtil.getInstance().encrypt(str);
        } catch (Exception ignored) {

        }
        return entryptStr;
    }

    @JavascriptInterface
    @Override
    public void finishPage() {
        // finish must run on the main thread, and bridge calls arrive on a background thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    /**
     * Opens the picture viewer from JSON like {"index":2,"array":["u0","u1","u2"]}. URLs are
     * collected on the calling thread and the screen opens on the main thread. A missing index
     * reads as 0, and a missing array gives an empty list, which shows a failure toast instead.
     */
    @JavascriptInterface
    @Override
    public void weixin_openImageList(String json) {
        Logger.debug(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            final int index = jsonObject.optInt(PHOTO_INDEX);
            final ArrayList<String> imageUrls = new ArrayList<String>();
            JSONArray jsonArray = jsonObject.optJSONArray(PHOTO_URLS);
            if (jsonArray != null) {
                int length = jsonArray.length();
                for (int i = 0 ; i< length; i++) {
                    String url = jsonArray.optString(i);
                    // Empty entries are dropped, and the index goes to the viewer unchanged.
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    // Localhost URLs, as judged by OfflineUrls, are mapped back through restoreUrl
                    // before the viewer gets them.
                    if (OfflineUrls.isLocalhostUrl(url)) {
                        url = OfflineUrls.restoreUrl(url);
                    }
                    imageUrls.add(url);
                }
            }

            // 在主线程上调用
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (imageUrls.size() > 0) {
                        // The event is recorded only when the viewer actually opens.
                        EventTracker.onEvent("readpage_view_bigpic");
                        DetailPreViewActivity.gotoActivity(mActivity, imageUrls, index);
                    } else {
                        ToastUtil.show(mActivity, R.string.read_zoom_open_jsinvoker_fail);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the JSON into a NewsEntity on the calling thread and opens the article screen on the
     * main thread; a null parse result shows a link error toast.
     */
    @JavascriptInterface
    @Override
    public void weixin_openWeixinNews(String json) {
        Logger.debug(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            final NewsEntity newsEntity = NewsEntity.PARSER.parse(jsonObject);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newsEntity != null) {
                        ReadEntrance enter = ReadEntrance.ReadDetail;
                        if (mActivity instanceof ReadDetailActivity) {
                            enter = ReadEntrance.ReadDetail;
                        }
                        ReadDetailActivity.gotoActivity(mActivity, newsEntity, enter);
                    } else {
                        ToastUtil.show(mActivity, R.string.error_link_tip);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @Override
    public void weixin_openUrl(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadCommonWebActivity.gotoActivity(mActivity, url);
            }
        });
    }


    @JavascriptInterface
    @Override
    public void weixin_isSubscribeGZH(String gzhId, String callback) {
    }

    @JavascriptInterface
    @Override
    public void weixin_subscribeGZH(String gzhId, String callback) {
    }

    @JavascriptInterface
    @Override
    public void weixin_unSubscribeGZH(String gzhId, String callback) {
    }

    /**
     * Loads one image for the page and answers through callback with
     * {"status":1,"url":...,"result":base64}, or with {"status":0,"url":...} and no result on a
     * load error. Width and height are only logged. Bad JSON ends the call with no callback.
     */
    @JavascriptInterface
    @Override
    public void weixin_loadImg(String json, final String callback) {
        Logger.debug("weixin_loadImg start, jsonString = " + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            final String url = jsonObject.optString("url");
            int width = jsonObject.optInt("width");
            int height = jsonObject.optInt("height");
            Logger.debug("weixin_loadImg start, width = " + width + ", height = " + height + ", url = " + url);

            // Whichever of the two filter hooks the loader calls, the hook encodes its input as
            // Base64 and sends it to callback.
            ImageLoader.load(url).setBitmapFilter(new BitmapFilter() {

                @Override
                public boolean filterBitmap(final Bitmap bitmap, CacheType cacheType) {
                    // The file read and the encoding run on a TaskRunner thread, not on the thread
                    // that calls the filter.
                    TaskRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            boolean isDone = false;
                            // 优先使用缓存的图片
                            String name = ImageCacheKeys.getCacheKey(url);
                            // The path is the image cache dir, then the cache key for url, then
                            // ".0". When that file exists, its stored bytes are sent as they are
                            // rather than a re-encoded bitmap.
                            File cacheFile = new File(CacheDirUtils.getImageCacheDir() + name + ".0");
                            if (cacheFile.exists()) {
                                try {
                                    byte[] data = FileUtils.readFileToByteArray(cacheFile);
                                    String result = Base64.encodeToString(data, Base64.DEFAULT);
                                    JSONObject resultJo = createLoadImgResultJo(1, url, result);
                                    callbackJs(callback, resultJo);
                                    // isDone stays false if reading the cache file fails, so the
                                    // bitmap path below still answers the page.
                                    isDone = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!isDone) {
                                Logger.trace();
                                // Fallback: BitmapUtils encodes the decoded bitmap in whatever
                                // format it chooses.
                                String result = BitmapUtils.bitmapToBase64(bitmap);
                                JSONObject resultJo = createLoadImgResultJo(1, url, result);
                                callbackJs(callback, resultJo);
                            }
                        }
                    });
                    return true;
                }

                @Override
                public boolean filterFile(FileDescriptor fd) {
                    Logger.trace();
                    // Reads the descriptor to its end on the calling thread; the stream is always
                    // closed, and an IOException means no callback is sent.
                    FileInputStream fis = new FileInputStream(fd);
                    try {
                        byte[] dataBuffer = IOUtils.toByteArray(fis);
                        String result = Base64.encodeToString(dataBuffer, Base64.DEFAULT);
                        JSONObject resultJo = createLoadImgResultJo(1, url, result);
                        callbackJs(callback, resultJo);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fis.close();
                        } catch (Throwable ignore) {
                        }
                    }
                    return true;
                }
            }).setErrorListener(new ImageLoadErrorListener() {
                @Override
                public void onLoadError(String fromUrl, ErrorType errorType) {
                    // Errors report status 0 with the URL the loader gives; the result key is left
                    // out because the content is null.
                    JSONObject resultJo = createLoadImgResultJo(0, fromUrl, null);
                    callbackJs(callback, resultJo);
                    Logger.debug("load img error, errorType = " + errorType);
                }
            }).load();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers callback with {"isSupport":0|1,"isValid":0|1}. The client is checked only for
     * supported platforms, so an unknown name gives {"isSupport":0,"isValid":0} without fetching a
     * Platform. The call runs on the bridge thread, and callbackJs moves the answer to the main
     * thread.
     */
    @Override
    @JavascriptInterface
    public void checkPlatformValid(String params, String callback) {
        try {
            boolean isSupport = ShareSDK.supportPlatform(params);
            boolean isValid = false;
            if (isSupport) {
                isValid = ShareSDK.getPlatform(params).isClientValid();
            }
            JSONObject resultJo = new JSONObject();
            resultJo.put("isSupport", isSupport ? 1 : 0);
            resultJo.put("isValid", isValid ? 1 : 0);
            callbackJs(callback, resultJo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing and building the dialog both run on the main thread; a JSON error there is only
     * logged, and the callback never runs.
     */
    @Override
    @JavascriptInterface
    public void openShareDialog(final String params, final String callback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject paramJson = new JSONObject(params);
                    // optInt gives 0 for a missing key, so the copy link option shows only for a
                    // positive value such as {"showCopyLink":1}.
                    boolean showCopyLink = paramJson.optInt("showCopyLink") > 0;
                    ShareParams shareParams = parseShareParamsFromJson(paramJson);
                    new ShareDialog.Builder<>(mActivity, shareParams)
                            .setOnBeforeCopyLinkClickListener(showCopyLink, null)
                            .setOnPlatformShareActionListener(new ShareResultListener(callback))
                            .build()
                            .show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shares straight to the platform named by platformType, with no dialog, and gives
     * SharePlatformController a LoadingDialog built on mHandler. Any exception raised while
     * parsing or starting the share is reported as {"result":2}. Later outcomes come through
     * ShareResultListener.
     */
    @Override
    @JavascriptInterface
    public void shareToPlatform(final String params, final String callback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject paramJson = new JSONObject(params);
                    Platform plat = ShareSDK.getPlatform(paramJson.optString("platformType"));
                    ShareParams shareParams = parseShareParamsFromJson(paramJson);
                    SharePlatformController.share(
                            mActivity, new LoadingDialog(mActivity, mHandler),
                            plat, shareParams, new ShareResultListener(callback));
                } catch (PlatformRegistryException e) {
                    e.printStackTrace();
                    callbackJs(callback, createIntResultJo(SHARE_RESULT_FAILED));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackJs(callback, createIntResultJo(SHARE_RESULT_FAILED));
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackJs(callback, createIntResultJo(SHARE_RESULT_FAILED));
                }
            }
        });
    }

    /**
     * Only logs and passes both URLs to UrlConfig.putCachedUrl; nothing is sent back to the page.
     */
    @JavascriptInterface
    @Override
    public void weixin_onGetReportUri(String curUrl, String jsUrl) {
        Logger.debug("weixin_onGetReportUri, newsUrl = " + curUrl + ", reportUrl = " + jsUrl);
        UrlConfig.putCachedUrl(curUrl, jsUrl);
    }

    @JavascriptInterface
    @Override
    public void weixin_openAllComment(String data) {
        // Only a ReadDetailActivity host handles this; from any other activity the call is ignored
        // without a log.
        if (mActivity instanceof ReadDetailActivity) {
            // Posted through mHandler so the switch runs on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ReadDetailActivity) mActivity).switchToCommentAllFragment();
                }
            });
        }
    }

    /**
     * 打开写评论窗口
     * @param data 带有sid的json
     */
    @JavascriptInterface
    @Override
    public void weixin_openSubmitComment(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            final String sid = jsonObject.optString(COMMENT_SID);
            // Only hosts that implement CommentWindowListener can open the window; others log a
            // warning and show nothing.
            if (mActivity instanceof CommentWindowListener) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CommentWindowListener) mActivity).showWriteCommentWindow(sid);
                    }
                });
            } else {
                Logger.warn("not support write comment : " + mActivity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回复评论
     * @param data:  json 格式{"topicId":1, "replyId":2, "replyNickname":"..."}
                        topicId 评论条目id
                        replyId 被回复id
                        replyNickname 被回复昵称
     */
    @JavascriptInterface
    @Override
    public void weixin_replyComment(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Missing ids read as 0 through optLong, so {"replyNickname":"x"} still opens a reply
            // window with topicId 0 and replyId 0.
            final long topicId = jsonObject.optLong(COMMENT_TOPICID);
            final long replyId = jsonObject.optLong(COMMENT_REPLYID);
            final String replyName = jsonObject.optString(COMMENT_NICKNAME);
            if (mActivity instanceof CommentWindowListener) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CommentWindowListener) mActivity).showReplyCommentWindow(topicId, replyId, replyName);
                    }
                });
            } else {
                Logger.warn("not support write comment : " + mActivity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 点赞评论
     * @param data 带有topicId和commentId的json
     */
    @JavascriptInterface
    @Override
    public void weixin_praise(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            final long topicid    = jsonObject.optLong(COMMENT_TOPICID);
            final long commentId  = jsonObject.optLong(COMMENT_COMMENTID);
            // Unlike the two calls above, an unsupported host is skipped here without a warning.
            if (mActivity instanceof CommentWindowListener) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CommentWindowListener) mActivity).onPraise(topicid, commentId, CyanSdk.CommentActionType.DING);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    @Override
    @Deprecated
    public void weixin_onGetSid(String data, String jsUrl) {
    }

    /**
     * js回调
     * @param callback js回调函数
     * @param resultJo 要放入回调参数中的JSONObject
     */
    private void callbackJs(final String callback, final JSONObject resultJo) {
        // 此方法可能是被js在子线程调用的,故需要在UI线程中执行
        if (!mActivity.isFinishOrDestroy()) {
            // Results are dropped while mActivity.isFinishOrDestroy() is true, for example a share
            // outcome that arrives after the page was closed.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs the callback as a javascript: URL with the JSON as its only argument,
                    // so "onShare" and {"result":1} give javascript:onShare({"result":1}).
                    mWebView.loadUrl("javascript:" + callback + "(" + resultJo.toString() + ")");
                }
            });
        }
    }

    private JSONObject createBooleanResultJo(boolean result) {
        JSONObject resultJo = new JSONObject();
        try {
            resultJo.put("result", result ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJo;
    }

    /**
     * Builds the weixin_loadImg reply; result is added only when base64content is non-empty, so
     * error replies carry just status and url.
     */
    private JSONObject createLoadImgResultJo(int status, String url, String base64content) {
        JSONObject resultJo = new JSONObject();
        try {
            resultJo.put("status", status);
            resultJo.put("url", url);
            if (!TextUtils.isEmpty(base64content)) {
                resultJo.put("result", base64content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJo;
    }

    /**
     * Result object for share callbacks; createIntResultJo(3) gives {"result":3} for a cancelled
     * share.
     */
    private JSONObject createIntResultJo(int result) {
        JSONObject resultJo = new JSONObject();
        try {
            resultJo.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJo;
    }

    /**
     * Maps the page's share JSON to ShareParams, with the image under the key imgUrl. Under
     * org.json's opt rules, missing strings become empty and a missing needTinyUrl becomes false.
     */
    private ShareParams parseShareParamsFromJson(JSONObject params) {
        String url = params.optString("url");
        String title = params.optString("title");
        String text = params.optString("text");
        String imageUrl = params.optString("imgUrl");
        boolean needTinyUrl = params.optBoolean("needTinyUrl");
        ShareParams shareParams = new ShareParams();
        shareParams.setUrl(url);
        shareParams.setTitle(title);
        shareParams.setText(text);
        shareParams.setImageUrl(imageUrl);
        shareParams.setNeedTinyUrl(needTinyUrl);
        return shareParams;
    }

    /**
     * Turns each share outcome into one callback to the page: complete gives 1, error or exception
     * gives 2, and cancel gives 3. The base listener's handling runs first each time.
     */
    private class ShareResultListener extends DefaultSharePlatformActionListener {

        /**
         * Name of the page's JavaScript function, fixed for one share request.
         */
        private String callbackName;

        public ShareResultListener(String callback) {
            callbackName = callback;
        }

        @Override
        public void onCancel(Platform platform, int action) {
            super.onCancel(platform, action);
            callbackJs(callbackName, createIntResultJo(SHARE_RESULT_CANCEL));
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> resultMap) {
            super.onComplete(platform, action, resultMap);
            callbackJs(callbackName, createIntResultJo(SHARE_RESULT_SUCCESS));
        }

        @Override
        public void onError(Platform platform, int action, int errorCode, String errorMessage) {
            super.onError(platform, action, errorCode, errorMessage);
            callbackJs(callbackName, createIntResultJo(SHARE_RESULT_FAILED));
        }

        @Override
        public void onException(Platform platform, int action, Throwable throwable) {
            super.onException(platform, action, throwable);
            callbackJs(callbackName, createIntResultJo(SHARE_RESULT_FAILED));
        }
    }

    @JavascriptInterface
    @Override
    public void moodVote(String name) {
        // Only records the readpage_heart_vote event; nothing is sent back.
        EventTracker.onEvent("readpage_heart_vote");
    }

    @JavascriptInterface
    @Override
    public void viewOriginal(String url) {
        // Likewise only records an event; the original page is not opened here.
        EventTracker.onEvent("readpage_orginalpage");
    }

}
