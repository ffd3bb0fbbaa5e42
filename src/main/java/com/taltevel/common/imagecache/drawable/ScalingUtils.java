package com.taltevel.common.imagecache.drawable;

import android.graphics.Rect;

/**
 * Holds the scale types, each of which writes a child rectangle into a caller-supplied Rect
 * instead of returning a new one.
 */
public class ScalingUtils {

    /**
     * How a child drawable is placed inside the parent bounds.
     */
    public enum ScaleType {
        /**
         * Stretches the child to fill the parent exactly.
         */
        FIT_XY {
            @Override
            public void getChildBounds(Rect parentBounds, int childWidth, int childHeight, float focusX, float focusY, Rect out) {
                out.set(parentBounds);
            }
        };

        /**
         * Implementations write the result into out; the focus is in fractions of the child, as
         * ScaleTypeDrawable passes it.
         */
        public abstract void getChildBounds(Rect parentBounds, int childWidth, int childHeight, float focusX, float focusY, Rect out);
    }
}
