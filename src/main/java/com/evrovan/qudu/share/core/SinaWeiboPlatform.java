/*
 * Weibo share platform wrapping the API object created from the configured app key;
 * SinaWeiboHandlerActivity reaches that object through getApi. needPrepareShare returns true, and
 * doPrepareShareInBackground turns the image URL into a 200-by-200 bitmap held in mTempBitmap.
 * doShare then sends that bitmap and the text to SinaEntryActivity as the text and bitmap extras
 * that SinaWeiboHandlerActivity reads.
 */
package com.evrovan.qudu.share.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.evrovan.qudu.SinaEntryActivity;
import com.evrovan.qudu.utils.CacheDirUtils;
import com.taltevel.common.util.BitmapUtils;

public class SinaWeiboPlatform extends Platform {
    private static final int THUMB_SIZE = 200;
    private IWeiboShareAPI mWeiboShareAPI;
    private Bitmap mTempBitmap = null;

    public SinaWeiboPlatform(Context context) {
        super(context);

        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, getSettings().getAppKey());
        mWeiboShareAPI.registerApp(); // 将应用注册到微博客户端
    }

    public IWeiboShareAPI getApi() {
        return mWeiboShareAPI;
    }

    public void setApi(IWeiboShareAPI mWeiboShareAPI) {
        this.mWeiboShareAPI = mWeiboShareAPI;
    }

    @Override
    public boolean isClientValid() {
        return mWeiboShareAPI != null && mWeiboShareAPI.isWeiboAppInstalled();
    }

    @Override
    public String getName() {
        return "新浪微博";
    }

    @Override
    protected boolean needPrepareShare(ShareParams params) {
        return true;
    }

    @Override
    protected void doPrepareShareInBackground(ShareParams params) {
        // If the loaded image is already 200x200, createScaledBitmap may return that same object,
        // so the second isRecycled check keeps it from being recycled twice. Otherwise the scale
        // ignores aspect ratio, turning 400x300 into 200x200.
        Bitmap icon = CacheDirUtils.loadBitmap(params.getImageUrl());
        Bitmap bmp = Bitmap.createScaledBitmap(icon, THUMB_SIZE, THUMB_SIZE, true);
        mTempBitmap = BitmapUtils.compressToBitmap(bmp, 100);
        if (!icon.isRecycled()) {
            icon.recycle();
        }
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    @Override
    protected void doShare(Activity activity, ShareParams params) {
        Intent intent = new Intent(activity, SinaEntryActivity.class);
        intent.putExtra("text", params.getText());
        intent.putExtra("bitmap", mTempBitmap);
        // Cleared after it is handed over, so a prepared image goes to one share only.
        mTempBitmap = null;
        activity.startActivity(intent);
    }
}
