/*
 * Background task that downloads an image URL and returns PNG bytes for a Weixin thumbnail, or
 * null when the URL is malformed or reading fails. Custom images are scaled to 70x70 px and
 * compressed toward 30 KB; the default image URL is downloaded too but encoded at its own size.
 */
package com.evrovan.qudu.share.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taltevel.common.async.TaskRunner;
import com.taltevel.common.util.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class CompressWeixinBitmapTask extends TaskRunner.BackgroundTask<byte[]> {

    private final static int THUMB_SIZE = 70;
    private static final int MAX_SIZE_IN_KB = 30;
    private String mUrl;

    public CompressWeixinBitmapTask(String url) {
        mUrl = url;
    }

    @Override
    public byte[] doInBackground() {
        try {
            InputStream in = new java.net.URL(mUrl).openStream();
            Bitmap shareBitmap;
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            byte[] tempShareData;
            // Unlike AbsWeixinPlatform, the default URL is not read from assets, so this path
            // always needs the network.
            if(!ShareParams.checkIsDefaultImageUrl(mUrl)) {
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                shareBitmap = BitmapUtils.compressToBitmap(thumbBmp, MAX_SIZE_IN_KB);

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                tempShareData = BitmapUtils.toPngBytes(shareBitmap, true);
            } else {
                tempShareData = BitmapUtils.toPngBytes(bitmap, true);
            }
            return tempShareData;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Reached only after a caught exception, so callers must handle a null result.
        return null;
    }
}
