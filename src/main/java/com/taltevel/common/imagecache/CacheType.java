/*
 * Tags each LoadResult; DiskCacheImpl reports whichever disk type it was constructed with.
 */
package com.taltevel.common.imagecache;

/**
 * Where a loaded image came from.
 */
public enum CacheType {
    Memory,
    DiskCache,
    DiskCustom
}
