/*
 * Success delivers the URL and drawable; failure delivers the URL and an ErrorType.
 */
package com.taltevel.common.imagecache;

import android.graphics.drawable.Drawable;

/**
 * Outcome of one request. drawable is null when the request's filter consumed the image.
 */
public interface LoadCallback {

    void onLoaded(String url, Drawable drawable);

    void onError(String url, ErrorType errorType);
}
