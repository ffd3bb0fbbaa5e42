/*
 * Passes drawing, bounds, alpha, colour filter, opacity, intrinsic size and state down to one
 * delegate. It passes the delegate's invalidate and schedule requests up to whatever holds this
 * drawable as its callback. Wrappers nest, so each call travels through every layer in turn.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and forwards drawing, state and invalidation to and from it.
 */
public class ForwardingDrawable extends Drawable implements Drawable.Callback {
    private final Drawable delegate;

    public ForwardingDrawable(Drawable delegate) {
        this.delegate = delegate;
        // Becoming the delegate's callback is what routes its invalidations through this wrapper
        // to the view.
        delegate.setCallback(this);
    }

    public Drawable getDrawable() {
        return delegate;
    }

    @Override
    public void draw(Canvas canvas) {
        delegate.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The delegate fills exactly the same bounds unless a subclass overrides this.
        delegate.setBounds(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        delegate.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return delegate.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return delegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return delegate.getIntrinsicHeight();
    }

    @Override
    public boolean isStateful() {
        return delegate.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returns whether the delegate's appearance changed, which decides whether this drawable
        // is redrawn.
        return delegate.setState(state);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
