/*
 * Shares a web page to Weixin through the Weixin SDK, with subclasses choosing the target scene.
 * Before each share, Platform runs doPrepareShareInBackground, which downloads and shrinks the
 * image, or reads the bundled share_icon.jpg for the default image URL, into mTempShareBitmapData.
 * doShare then attaches those bytes as the thumbnail and clears them. The SDK handle is created
 * and registered once per instance with the platform's app key.
 */
package com.evrovan.qudu.share.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrovan.qudu.app.QuduApplication;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.taltevel.common.util.BitmapUtils;
import com.taltevel.common.util.StorageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class AbsWeixinPlatform extends Platform {

    /**
     * Thumbnail edge in pixels; the downloaded image is squashed to a square of this size whatever
     * its aspect ratio.
     */
    private final static int THUMB_SIZE = 70;
    private static final int MAX_SIZE_IN_KB = 30;
    private IWXAPI api;
    private long lastShareTime = 0L;

    public AbsWeixinPlatform(Context context) {
        super(context);
        api = WXAPIFactory.createWXAPI(context, getSettings().getAppKey(), false);
        api.registerApp(getSettings().getAppKey());
    }

    long getLastShareTime(){
        return lastShareTime;
    }

    public IWXAPI getApi() {
        return api;
    }

    @Override
    public boolean isClientValid() {
        // Valid only when the SDK handle exists, the Weixin app is installed and it reports
        // support for this API.
        return api != null && api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    @Override
    protected boolean needPrepareShare(ShareParams params) {
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    protected void doPrepareShareInBackground(ShareParams params) {
        String url = params.getImageUrl();
        try {
            Bitmap shareBitmap;
            // Custom image URLs are fetched over the network inside the background task; the
            // default one is served from assets instead, with no download.
            if(!ShareParams.checkIsDefaultImageUrl(url)) {
                InputStream in = new java.net.URL(url).openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();

                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                shareBitmap = BitmapUtils.compressToBitmap(thumbBmp, MAX_SIZE_IN_KB);

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                mTempShareBitmapData = BitmapUtils.toPngBytes(shareBitmap, true);
            } else {
                InputStream stream = QuduApplication.getInstance().getAssets().open("share_icon.jpg");
                mTempShareBitmapData = StorageUtils.readStreamToBytes(stream);
                stream.close();
            }
        } catch (MalformedURLException e) {
            // Failures are only logged, so the share still goes ahead with whatever thumbnail
            // bytes are stored, normally none.
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    protected void doShare(Activity activity, ShareParams params) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = params.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = params.getTitle();
        msg.description = params.getText();
        msg.thumbData = mTempShareBitmapData;
        // Cleared after use so a later share does not send this image's thumbnail.
        mTempShareBitmapData = null;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = getScene();
        // Stamped before sending; getLastShareTime exposes it within this package.
        lastShareTime = System.currentTimeMillis();
        // A false return from sendReq is reported as a share error with code -1; success is not
        // reported here.
        if(!api.sendReq(req)) {
            triggerOnError(PlatformActionListener.ACTION_SHARE, -1, "sendReq return false");
        }
    }

    protected abstract int getScene();


    private byte[] mTempShareBitmapData = null;

    private String buildTransaction(final String type) {
        // With type "webpage" at time 12345 ms the id is "webpage12345"; a null type yields just
        // the time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
