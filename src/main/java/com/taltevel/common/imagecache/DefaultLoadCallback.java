/*
 * Both LoadCallback methods ignore their arguments, so results and errors reported here go
 * nowhere.
 */
package com.taltevel.common.imagecache;

import android.graphics.drawable.Drawable;

/**
 * Does nothing; used when a request has no callback.
 */
public class DefaultLoadCallback implements LoadCallback {

    @Override
    public void onLoaded(String url, Drawable drawable) {
    }

    @Override
    public void onError(String url, ErrorType errorType) {
    }
}
