/*
 * Implemented by targets and by the settable RequestSize.
 */
package com.taltevel.common.imagecache.target;

/**
 * Size an image is decoded for; 0 means no limit on that side.
 */
public interface SizeSource {

    int getWidth();

    int getHeight();
}
