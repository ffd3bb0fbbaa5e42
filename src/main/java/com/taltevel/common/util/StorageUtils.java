/*
 * Builds directory paths under the external storage root, inside a folder named by the static
 * rootDirName, and creates each directory when it is asked for. It also has a helper that reads a
 * stream into bytes. setRootDirName only affects calls that come after it, because every path is
 * rebuilt on each call.
 */
package com.taltevel.common.util;

import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件系统工具类
 */
public class StorageUtils {

    private static String rootDirName = "example-common-io";

    /**
     * 更改SD卡根目录（默认为“example-common-io”）
     * 
     * @param dirName 新的根目录名称
     */
    public static void setRootDirName(@NonNull String dirName) {
        rootDirName = dirName;
    }

    /**
     * 判断外部存储是否可用
     * 
     * @return
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取或创建一个根目录
     * 
     * @return
     */
    public static String getRootDir() {
        String rootDir = null;
        if(!isExternalStorageMounted()) {
            rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + rootDirName + "/";
        } else {
            rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + rootDirName + "/";
        }
        File file = new File(rootDir);
        if(!file.exists()) {
            // The path is returned whether or not mkdirs succeeds, so callers cannot assume the
            // directory exists.
            file.mkdirs();
        }
        return rootDir;
    }

    public static String getSubDir(String subDirName) {
        // subDirName is appended as given, so it needs its own trailing slash, as "imgCache/" has,
        // for files to be joined beneath it.
        String subDir = getRootDir() + subDirName;
        File file = new File(subDir);
        if(!file.exists()) {
            file.mkdirs();
        }
        return subDir;
    }

    public static String getImageCacheDir() {
        return getSubDir("imgCache/");
    }

    public static byte[] readStreamToBytes(InputStream input) {
        final int DEFAULT_BUFFER_SIZE = 1024;
        byte[] result = null;
        ByteArrayOutputStream output = null;
        try {
            byte[] tempData = new byte[DEFAULT_BUFFER_SIZE];
            int tempCount;
            output = new ByteArrayOutputStream();
            // An empty stream gives null rather than an empty array. The input stream is not
            // closed here.
            while((tempCount = input.read(tempData, 0, DEFAULT_BUFFER_SIZE)) > 0) {
                output.write(tempData, 0, tempCount);
            }
            if(output.size() > 0) {
                result = output.toByteArray();
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(output != null) {
                try {
                    output.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
