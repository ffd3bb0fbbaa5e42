/*
 * Replaces plain bounds forwarding: whenever its own bounds or the focus point change, it asks the
 * scale type for the child's rectangle and sets the child to it. The rectangle is worked out from
 * the child's intrinsic size and the focus.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Places the wrapped drawable inside its bounds by a scale type; the focus point is given in
 * fractions of the child (0.5, 0.5 is its centre).
 */
public class ScaleTypeDrawable extends ForwardingDrawable {
    private final ScalingUtils.ScaleType scaleType;
    private final PointF focusPoint = new PointF(0.5f, 0.5f);

    public ScaleTypeDrawable(Drawable drawable, ScalingUtils.ScaleType scaleType) {
        super(drawable);
        this.scaleType = scaleType;
    }

    public void setFocusPoint(PointF focusPoint) {
        // Copied into the field, so later changes to the caller's PointF have no effect until it
        // is set again.
        this.focusPoint.set(focusPoint);
        configureBounds(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        configureBounds(bounds);
    }

    private void configureBounds(Rect bounds) {
        Drawable child = getDrawable();
        Rect childBounds = new Rect();
        // Drawables without an intrinsic size report -1 here, which FIT_XY ignores.
        scaleType.getChildBounds(bounds, child.getIntrinsicWidth(), child.getIntrinsicHeight(), focusPoint.x, focusPoint.y, childBounds);
        child.setBounds(childBounds);
    }
}
