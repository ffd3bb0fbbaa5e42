/*
 * Asks a shortening service, reached through UrlConfig's prefix, for a short form of a URL with a
 * blocking HTTP GET, and returns the first line of the reply. getTinyUrl adds device ids, a
 * timestamp, an encrypted signature and the app version, and returns an empty string when offline
 * or on any error. getImageTinyUrl sends only the encoded URL and returns its input in those
 * cases. Both block for up to their timeouts, so callers run them on AsyncTask background threads.
 */
package com.evrovan.qudu.share;

import android.content.Context;

import com.evrovan.qudu.app.DeviceIdentity;
import com.evrovan.qudu.base.UrlConfig;
import com.taltevel.common.util.AppUtils;
import com.taltevel.common.util.EncryptUtils;
import com.taltevel.common.util.NetworkUtil2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 获取短链接
 * 
 */
public class TinyUrlApi {
    /**
     * Milliseconds, applied separately to connecting and to reading, so a single call can wait
     * about 3000 + 3000 = 6000 ms before giving up.
     */
    private static final int GET_TINY_URL_TIMEOUT = 3000;

    public static String getTinyUrl(Context context, String orgUrl) {
        // Empty means no short URL; callers keep the long URL when they see it.
        String ret = "";

        if (NetworkUtil2.isNetworkAvailable(context)) {
            HttpURLConnection urlConnection = null;
            try {
                String mid = DeviceIdentity.getDeviceIdentifier();
                String xid = DeviceIdentity.getXid();
                long timeStamp = System.currentTimeMillis();
                // The signature encrypts the device id, an underscore and the timestamp, for
                // example "<mid>_<ts>", so the server can relate it to the mid and ts parameters.
                String sign = EncryptUtils.encrypt(mid + "_" + timeStamp, "YOUR_CRYPTO_KEY");
                String Ver = AppUtils.getVersionName(context);

                StringBuffer sb = new StringBuffer();
                sb.append(UrlConfig.getTinyUrlPrefix());
                // The encoded URL is appended directly after the prefix, and each later parameter
                // starts with &, so the prefix must end where the URL value begins.
                sb.append(URLEncoder.encode(orgUrl));
                sb.append("&mid=").append(URLEncoder.encode(mid));
                sb.append("&xid=").append(URLEncoder.encode(xid));
                // ts carries the same millisecond value that went into the signature.
                sb.append("&ts=").append(URLEncoder.encode(timeStamp + ""));
                sb.append("&crypto=").append(URLEncoder.encode(sign));
                sb.append("&ver=").append(URLEncoder.encode(Ver));
                sb.append("&type=2&os=android");
                URL url = new URL(sb.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(GET_TINY_URL_TIMEOUT);
                urlConnection.setConnectTimeout(GET_TINY_URL_TIMEOUT);
                urlConnection.connect();
                // 将返回的输入流转换成字符串
                InputStream in = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                // Only the first line is read; an empty body yields null, which callers'
                // TextUtils.isEmpty checks treat like an empty string.
                ret = bufferedReader.readLine();
                bufferedReader.close();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Also releases the connection when the request fails or times out.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return ret;
    }

    /**
     * Returns the original URL when offline or on error. The URL is encoded as above, but sent
     * without the signing parameters used above.
     */
    public static String getImageTinyUrl(Context context, String orgUrl) {
        String ret = orgUrl;
        if (NetworkUtil2.isNetworkAvailable(context)) {
            HttpURLConnection urlConnection = null;
            try {
                StringBuffer sb = new StringBuffer();
                sb.append(UrlConfig.getTinyUrlPrefix());
                sb.append(URLEncoder.encode(orgUrl));

                URL url = new URL(sb.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(GET_TINY_URL_TIMEOUT);
                urlConnection.setReadTimeout(GET_TINY_URL_TIMEOUT);
                urlConnection.connect();

                InputStream in = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                // A reply replaces the original even when its first line is empty, and an empty
                // body makes ret null.
                ret = bufferedReader.readLine();

                bufferedReader.close();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return ret;
    }
}
