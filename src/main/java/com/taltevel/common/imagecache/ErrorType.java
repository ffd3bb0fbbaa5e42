/*
 * Reasons carried by LoadCallback.onError and ImageLoadErrorListener.onLoadError.
 */
package com.taltevel.common.imagecache;

/**
 * Why a load failed.
 */
public enum ErrorType {
    NetNotConn,
    HttpIoError,
    DiskError,
    DecodeError
}
