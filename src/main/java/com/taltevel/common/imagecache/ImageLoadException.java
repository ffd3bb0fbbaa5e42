/*
 * Checked exception reporting why an image load failed through an ErrorType.
 */
package com.taltevel.common.imagecache;

public class ImageLoadException extends Exception {
    public final ErrorType error;

    public ImageLoadException(ErrorType type) {
        error = type;
    }

}
