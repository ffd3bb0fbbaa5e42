/*
 * Contract between the fetcher and a disk store: lifecycle calls init, clear, flush and close,
 * plus load, which turns a key into a LoadResult or throws ImageLoadException.
 */
package com.taltevel.common.imagecache;

/**
 * Keeps downloaded images as files and decodes them for requests.
 */
public interface DiskCache {

    void init();

    void clear();

    void flush();

    void close();

    /**
     * Finds or downloads the file for key (or requestKey when given), hands it to the filter and
     * decodes it at the given size. Runs on the calling thread.
     */
    BaseImageFetcher.LoadResult load(String key, int width, int height, String requestKey, BitmapFilter filter, ImageFetcher.ImageDownloader downloader, ProgressListener listener, ImageCacheKeys imageCache) throws ImageLoadException;
}
