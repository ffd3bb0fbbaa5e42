/*
 * Wraps the push library's PushManager so the app can register its channel and activate push,
 * switch push on or off, store the push client id in AppPrefs, and turn JSON payloads from clicked
 * or received messages into screen launches. Init and payload dispatch are not run inline; they
 * are posted to a Handler on the calling thread's looper. The channel tag upload runs on
 * BackgroundExecutor. Its success is written to a preference keyed by version code and channel, so
 * every later init retries the upload until a response code of 200 is recorded.
 */
package com.evrovan.qudu.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evrovan.qudu.app.AppPrefs;
import com.evrovan.qudu.app.QuduApplication;
import com.evrovan.qudu.read.ReadEntrance;
import com.evrovan.qudu.read.activity.ReadCommonWebActivity;
import com.evrovan.qudu.read.activity.ReadDetailActivity;
import com.evrovan.qudu.read.model.NewsEntity;
import com.evrovan.qudu.utils.ChannelUtils;
import com.evrovan.qudu.utils.Logger;
import com.evrovan.udp.httprequest.callback.HttpRequestCallback;
import com.evrovan.udp.push.PushManager;
import com.taltevel.common.async.BackgroundExecutor;
import com.taltevel.common.util.NetworkUtil2;

import org.json.JSONObject;

public class PushController {
    /**
     * Posts the init to a Handler on the current thread so it runs after the caller's current
     * message finishes; new Handler() needs the calling thread to have a Looper.
     */
    public static void postInitPushService(final Context context) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initPushService(context);
            }
        });
    }

    private static void initPushService(final Context context) {
        if (context == null) {
            return;
        }

        Logger.log("PushController -> initPushService.");

        // The channel is handed to PushManager before activate, so activation already knows the
        // channel.
        PushManager.setChannel(context, ChannelUtils.getChannel(context));
        PushManager.activate(context);

        if (NetworkUtil2.isNetworkAvailable(context)) {
            final String channel = ChannelUtils.getChannel(context);
            // The key includes the version code and the channel: versionCode 12 with channel "abc"
            // gives "pref_push_upload_app_channel_12_abc". A new version or a changed channel
            // therefore reads false and uploads the tag again.
            final String uploadChannelKey = "pref_push_upload_app_channel_" + QuduApplication.versionCode + "_" + channel;

            Logger.log("PushController -> initPushService uploadChannelKey : " + uploadChannelKey);

            final boolean uploadChannelSucceed = AppPrefs.getInstance().getBoolean(uploadChannelKey, false);

            Logger.log("PushController -> initPushService uploadChannelSucceed : " + uploadChannelSucceed);

            // The upload is skipped once this key holds true; starting offline skips it too, and
            // the next init tries again.
            if (!uploadChannelSucceed) {
                // Concatenating with "" turns a null channel into the text "null" instead of
                // putting a null element in the tag array.
                final String channelTag = "" + channel;

                Logger.log("PushController -> initPushService channelTag : " + channelTag);

                // This Handler binds to the init thread's looper, so the preference write
                // requested from the network callback runs back on that thread; it acts only on
                // message what 1.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg != null && msg.what == 1) {
                            AppPrefs.getInstance().putBoolean(uploadChannelKey, true);
                        }
                    }
                };

                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PushManager.addTag(new String[]{channelTag}, false, new HttpRequestCallback() {
                            @Override
                            public void onResponse(int responseCode, String response) {
                                Logger.log("PushController -> initPushService -> addTag responseCode : " + responseCode);

                                // Only 200 counts as success; any other code leaves the flag false
                                // so a later init retries.
                                if (responseCode == 200) {
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    public static void appInActive(Context context) {
        if (context == null) {
            return;
        }

        Logger.log("PushController -> appInActive.");

        PushManager.deactivate(context);
    }

    /**
     * Opening and closing push keep three switches in step: PushManager's push switch, its
     * notification switch and the allow flag in AppPrefs.
     */
    public static void openPushService(Context context) {
        if (context == null) {
            return;
        }

        Logger.log("PushController -> openPushService.");

        PushManager.setPushEnabled(context, true);
        PushManager.setNotificationEnabled(context, true);
        AppPrefs.getInstance().setAllowPushMsg(true);
    }

    public static void closePushService(Context context) {
        if (context == null) {
            return;
        }

        Logger.log("PushController -> closePushService.");

        PushManager.setPushEnabled(context, false);
        PushManager.setNotificationEnabled(context, false);
        AppPrefs.getInstance().setAllowPushMsg(false);
    }

    /**
     * Null or empty ids are ignored, so an id already stored is never replaced by a blank one.
     */
    public static void savePushServiceClientId(Context context, String clientId) {
        if (context == null || TextUtils.isEmpty(clientId)) {
            return;
        }

        Logger.log("PushController -> savePushServiceClientId clientId : " + clientId);

        AppPrefs.getInstance().putString("push_clientId", clientId);
    }

    /**
     * Returns "" when the context is null or no id has been saved yet.
     */
    public static String getPushServiceClientId(Context context) {
        if (context == null) {
            return "";
        }

        Logger.log("PushController -> getPushServiceClientId.");

        return AppPrefs.getInstance().getString("push_clientId", "");
    }

    /**
     * Called for message clicks by PushReceiveService; handlePayloadMsg does the same posting for
     * received messages, and both end in dispatchPayload on the posting thread's looper.
     */
    public static void doAction(Context context, String payload) {
        if (context == null || TextUtils.isEmpty(payload)) {
            return;
        }

        Logger.log("PushController -> doAction payload : " + payload);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dispatchPayload(context, payload);
            }
        });
    }

    public static void handlePayloadMsg(Context context, String payload) {
        if (context == null || TextUtils.isEmpty(payload)) {
            return;
        }

        Logger.log("PushController -> handlePayloadMsg payload : " + payload);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dispatchPayload(context, payload);
            }
        });
    }

    /**
     * optInt returns 0 for a missing or non-numeric "action", which falls to default and does
     * nothing. Example: {"action":3,...} builds a NewsEntity from the whole payload and opens the
     * detail screen tagged ReadEntrance.Push. Any parse or launch exception is printed and
     * swallowed. "back_action" is passed through to either screen.
     */
    private static void dispatchPayload(Context context, String payload) {
        try {
            final JSONObject jsonObject = new JSONObject(payload);
            final int action = jsonObject.optInt("action");
            final int backAction = jsonObject.optInt("back_action");
            switch (action) {
                // H5 页面
                case 1:
                    // An action-1 payload with no "url" opens nothing.
                    String url = jsonObject.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        ReadCommonWebActivity.gotoActivityWithNewTaskFlag(context, url, backAction);
                    }
                    break;
                // 文章
                case 3:
                    NewsEntity newsEntity = NewsEntity.createFromJsonString(payload);
                    if (newsEntity != null) {
                        ReadDetailActivity.gotoActivityWithNewTaskFlag(context, newsEntity, backAction, ReadEntrance.Push);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
