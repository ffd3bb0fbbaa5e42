/*
 * Holds image loader settings with their defaults; only the main disk cache path can be changed,
 * and ImageLoader.validate rejects it while empty.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

public class ImageConfig {
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private float memoryRatio = 0.2f;
    private String mainPath;
    /**
     * Byte limit for each disk cache, 100 MiB by default; validate rejects negative values.
     */
    private int mainMaxSize = 100 * 1024 * 1024;
    private String secondPath;
    private int secondMaxSize = 100 * 1024 * 1024;
    /**
     * Read by ImageLoader.init; ImageRequest.applyMode uses it to force fade-in on or off, or to
     * defer to each request.
     */
    private ImageLoader.TriState cacheMode = ImageLoader.TriState.FALSE;
    /**
     * Milliseconds, applied to every HTTP connection the fetcher opens.
     */
    private int connectTimeout = 15000;
    private int readTimeout = 20000;

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }


    public float getMemoryRatio() {
        return memoryRatio;
    }


    public String getMainPath() {
        return mainPath;
    }

    public void setMainPath(String mainPath) {
        this.mainPath = mainPath;
    }


    public int getMainMaxSize() {
        return mainMaxSize;
    }


    public String getSecondPath() {
        return secondPath;
    }


    public int getSecondMaxSize() {
        return secondMaxSize;
    }


    public ImageLoader.TriState getCacheMode() {
        return cacheMode;
    }


    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
