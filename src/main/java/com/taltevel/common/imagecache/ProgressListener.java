/*
 * Reports the start of a download, then the current and total counts.
 */
package com.taltevel.common.imagecache;

/**
 * Download progress, called on the main thread. total is -1 when the server sends no length.
 */
public interface ProgressListener {

    void onStart();

    void onProgress(int current, int total);
}
