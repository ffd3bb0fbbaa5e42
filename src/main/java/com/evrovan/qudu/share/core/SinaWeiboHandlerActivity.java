/*
 * Abstract activity that posts one Weibo message and relays the client's answer to the
 * SinaWeiboPlatform's listeners. onCreate takes the text and the optional bitmap from the intent
 * and hands shareToSina to TaskRunner, which sends them through the platform's API. The reply is
 * parsed by handleWeiboResponse into onResponse, which triggers complete, cancel or error and then
 * finishes. onPause and onResume together close the activity when the user returns without a
 * reply.
 */
package com.evrovan.qudu.share.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.evrovan.qudu.app.BaseActivity;
import com.taltevel.common.async.TaskRunner;

public abstract class SinaWeiboHandlerActivity extends BaseActivity
        implements IWeiboHandler.Response {

    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";
    private static final boolean SHARE_CLIENT = true;
    String mText;
    /**
     * Set on every pause and checked on resume. The first resume after onCreate sees false, so
     * only a resume that follows a pause closes the activity.
     */
    boolean mIsNeedFinish = false;
    Bitmap mBitmap;
    SinaWeiboPlatform mPlatform;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlatform = (SinaWeiboPlatform) ShareSDK
                .getPlatform("新浪微博");
        // Both extras are written by SinaWeiboPlatform.doShare. The bitmap is null when no image
        // was prepared, and shareToSina then sends text only.
        mBitmap = getIntent().getParcelableExtra("bitmap");
        mText = getIntent().getStringExtra("text");

        // When recreated, the share was sent before, so only the response carried by the intent
        // is handled.
        if (savedInstanceState != null) {
            mPlatform.getApi()
                    .handleWeiboResponse(getIntent(), SinaWeiboHandlerActivity.this);
            return;
        }

        // Any exception while building or sending the request is reported to the platform's
        // listeners as a share exception, and the activity closes instead of waiting for a reply.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    shareToSina();
                } catch (Exception e) {
                    mPlatform.triggerOnException(PlatformActionListener.ACTION_SHARE, e);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after leaving for the Weibo client and coming back. It closes the activity and
        // frees the bitmap. onNewIntent runs before onResume, so a reply carried in a new intent
        // is handled first.
        if (mIsNeedFinish) {
            mIsNeedFinish = false;
            finish();
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsNeedFinish = true;
    }

    /**
     * 分享微博
     */
    private void shareToSina() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
        weiboMessage.textObject = getTextObj(mText);

        if (mBitmap != null) {
            weiboMessage.imageObject = getImageObj(mBitmap);// 设置 Image 数据
        }

        SendMultiMessageToWeiboRequest request =
                new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as this request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mPlatform.getApi().sendRequest(SinaWeiboHandlerActivity.this, request);
    }

    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    private TextObject getTextObj(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    /**
     * @see {@link Activity#onNewIntent}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mPlatform.getApi().handleWeiboResponse(intent, this);
    }

    /**
     * 处理微博客户端返回的分享结果。
     *
     * @param baseResp 微博返回数据对象
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        // Code 0 counts as success and 1 as cancel. Every other code goes to the listeners as an
        // error, together with its message.
        switch (baseResp.errCode) {
            case 0:
                mPlatform.triggerOnComplete(PlatformActionListener.ACTION_SHARE, null);
                break;
            case 1:
                mPlatform.triggerOnCancel(PlatformActionListener.ACTION_SHARE);
                break;
            default:
                mPlatform.triggerOnError(PlatformActionListener.ACTION_SHARE,
                        baseResp.errCode, baseResp.errMsg);
                break;
        }
        // onResume may still run after this and call finish again; because mBitmap is then null,
        // it skips a second recycle.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        finish();
    }
}
