/*
 * Maps each request to an MD5-named file and downloads it through a temporary file when it is
 * absent. The filter then sees the file descriptor before a sampled bitmap is decoded. The running
 * byte total size is shared by init, clear and download and is updated under the object's lock.
 * trim deletes the files with the oldest lastModified, and load refreshes that time on a hit, so
 * reads count as use.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps each image as the file key + ".0" in one directory and deletes the least recently used
 * files once their total passes maxSize. Other files in the directory are left alone.
 */
public class DiskCacheImpl implements DiskCache {
    private static final String SUFFIX = ".0";

    private final File dir;
    private final long maxSize;
    private final CacheType type;
    /**
     * Total bytes of the cache files; -1 until init has counted them.
     */
    private long size = -1;

    /**
     * Fails at construction with InitException when the directory neither exists nor can be made.
     */
    public DiskCacheImpl(File dir, int maxSize, CacheType type) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new InitException("cannot create disk cache dir " + dir);
        }
        this.dir = dir;
        this.maxSize = maxSize;
        this.type = type;
    }

    @Override
    public synchronized void init() {
        // Recreates the directory if it has gone, then rebuilds the total from scratch and trims
        // at once, so a smaller maxSize takes effect immediately.
        dir.mkdirs();
        size = 0;
        for (File file : cacheFiles()) {
            size += file.length();
        }
        trim();
    }

    @Override
    public synchronized void clear() {
        for (File file : cacheFiles()) {
            file.delete();
        }
        size = 0;
    }

    /**
     * Each file is complete once renamed into place, so there is nothing to write back.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public BaseImageFetcher.LoadResult load(String key, int width, int height, String requestKey, BitmapFilter filter, ImageFetcher.ImageDownloader downloader, ProgressListener listener, ImageCacheKeys imageCache) throws ImageLoadException {
        // When requestKey is given it names the file while key is still the URL downloaded, so
        // different URLs with the same requestKey share one entry.
        File file = new File(dir, ImageCacheKeys.getCacheKey(requestKey != null ? requestKey : key) + SUFFIX);
        if (file.exists()) {
            // Touching the file marks it recently used, which moves it to the back of trim's
            // deletion order.
            file.setLastModified(System.currentTimeMillis());
        } else {
            download(key, file, downloader, listener);
        }

        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // The filter sees the descriptor before any decoding; true ends the load with a
            // consumed result and no bitmap.
            if (filter.filterFile(input.getFD())) {
                return BaseImageFetcher.LoadResult.consumed(type);
            }
            // A fresh stream starts decoding at offset 0, whatever the filter read from the shared
            // descriptor.
            input.close();
            input = new FileInputStream(file);
            Bitmap bitmap = BitmapDecoder.decodeSampled(input.getFD(), width, height, imageCache);
            // A null bitmap means the file exists but could not be decoded as an image.
            if (bitmap == null) {
                throw new ImageLoadException(ErrorType.DecodeError);
            }
            if (filter.filterBitmap(bitmap, type)) {
                return BaseImageFetcher.LoadResult.consumed(type);
            }
            return new BaseImageFetcher.LoadResult(bitmap, type);
        } catch (IOException e) {
            throw new ImageLoadException(ErrorType.DiskError);
        } finally {
            // Closes whichever stream is still open, including on the consumed paths.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Downloads into a temporary file and renames it into place, so a failed download leaves no
     * cache file.
     */
    private void download(String url, File file, ImageFetcher.ImageDownloader downloader, ProgressListener listener) throws ImageLoadException {
        File temp;
        FileOutputStream output;
        try {
            dir.mkdirs();
            // Temporary files end in .tmp, so cacheFiles never counts or trims them while they are
            // being written.
            temp = File.createTempFile(file.getName(), ".tmp", dir);
            output = new FileOutputStream(temp);
        } catch (IOException e) {
            throw new ImageLoadException(ErrorType.DiskError);
        }
        try {
            // The downloader closes the stream once it has opened the connection.
            downloader.downloadBitmap(url, output, listener);
        } catch (ImageLoadException e) {
            // On failure the partial temporary file is removed and the original error is rethrown
            // unchanged.
            try {
                output.close();
            } catch (IOException ignored) {
            }
            temp.delete();
            throw e;
        }
        // Rename and bookkeeping run under the same lock as init, clear and trim.
        synchronized (this) {
            // If another load has already placed the file, or the rename fails, this copy is
            // dropped and the total is left alone.
            if (file.exists() || !temp.renameTo(file)) {
                temp.delete();
            } else if (size >= 0) {
                size += file.length();
                trim();
            }
        }
    }

    /**
     * Callers hold the lock. Deletes oldest first until the total fits: with maxSize 100 and files
     * of 60, 50 and 30 bytes (oldest first, total 140), deleting the 60-byte file leaves 80 and
     * stops. A failed delete leaves the total unchanged and moves on.
     */
    private void trim() {
        if (size <= maxSize) {
            return;
        }
        File[] files = cacheFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (size <= maxSize) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                size -= length;
            }
        }
    }

    /**
     * Only regular files ending in .0 count; matches are packed to the front of the listing array
     * and copied out at their count. A null listing yields an empty array.
     */
    private File[] cacheFiles() {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        int count = 0;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(SUFFIX)) {
                files[count++] = file;
            }
        }
        return Arrays.copyOf(files, count);
    }
}
