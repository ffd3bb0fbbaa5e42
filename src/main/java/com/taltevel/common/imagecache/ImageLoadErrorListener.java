/*
 * Callback taking a failed URL and the ErrorType for it.
 */
package com.taltevel.common.imagecache;

public interface ImageLoadErrorListener {

    void onLoadError(String fromUrl, ErrorType errorType);
}
