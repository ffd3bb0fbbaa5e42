/*
 * Mutable SizeSource holding a set width and height; both start at 0, meaning no limit, until set.
 */
package com.taltevel.common.imagecache.target;

public class RequestSize implements SizeSource {
    private int width;
    private int height;

    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
