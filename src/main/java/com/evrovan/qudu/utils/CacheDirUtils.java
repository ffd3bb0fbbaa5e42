/*
 * Resolves the app's cache and download directories through StorageUtils and wraps small file
 * tasks on path strings. These tasks are existence checks, deletes, recursive directory removal
 * and fetching a bitmap from a URL. The three existence methods and the three cache-directory
 * methods are each aliases of one implementation.
 */
package com.evrovan.qudu.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taltevel.common.util.StorageUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * The app's cache directory under the storage root (StorageUtils, root "qudu"): the image disk cache
 * (ImageLoader is initialised with it, files "<key>.0"), the splash ad images and the update APKs all live
 * there, so getCacheDir, getCacheDirPath and getImageCacheDir name the same directory. Paths end with "/".
 */
public class CacheDirUtils {

    public static String getCacheDirPath() {
        return StorageUtils.getSubDir("cache/");
    }

    public static String getCacheDir() {
        return getCacheDirPath();
    }

    public static String getImageCacheDir() {
        return getCacheDirPath();
    }

    /**
     * Where pictures the user saves go.
     */
    public static String getDownloadDir() {
        return StorageUtils.getSubDir("download/");
    }

    public static boolean isFileExist(String path) {
        // Gives false for null and for a directory, since isFile needs a regular file.
        return path != null && new File(path).isFile();
    }

    public static boolean isFileExists(String path) {
        return isFileExist(path);
    }

    public static boolean fileExists(String path) {
        return isFileExist(path);
    }

    public static boolean deleteFile(String path) {
        // Gives false for null, for a missing file and for a non-empty directory.
        return path != null && new File(path).delete();
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDir(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Only the top-level
     * result is returned: if any child remains, the directory remains and the result is false.
     */
    private static boolean deleteRecursively(File file) {
        // listFiles is null for a plain file, so a file is simply deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Downloads the image and decodes it; null when it can't be had. Call off the main thread.
     */
    public static Bitmap loadBitmap(String url) {
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            // decodeStream returns null for data that is not an image, and that null reaches the
            // caller unchanged.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.error("CacheDirUtils", "loadBitmap " + url + ": " + e);
            return null;
        } finally {
            // The stream is closed on every path; a failure while closing is dropped because the
            // result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
