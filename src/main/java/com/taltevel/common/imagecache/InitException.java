/*
 * Unchecked, so it can leave constructors such as DiskCacheImpl's without a throws clause.
 */
package com.taltevel.common.imagecache;

/**
 * Thrown while building the fetcher when a disk cache directory cannot be used.
 */
public class InitException extends RuntimeException {

    public InitException(String message) {
        super(message);
    }
}
