/*
 * Wraps a drawable and scales its alpha by elapsed time on each draw, asking for another frame
 * with invalidateSelf until the fade ends. Once done, it draws at the stored alpha.
 */
package com.taltevel.common.imagecache.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.taltevel.common.imagecache.CacheType;

/**
 * Fades the wrapped drawable in over the system's short animation time, starting at its first
 * draw. An image from the memory cache shows at once.
 */
public class FadeInDrawable extends ForwardingDrawable {
    private final int duration;
    private long startTime = -1;
    private int alpha = 255;
    private boolean done;

    public FadeInDrawable(Drawable drawable, Resources resources, CacheType cacheType) {
        super(drawable);
        duration = resources.getInteger(android.R.integer.config_shortAnimTime);
        // A non-positive duration skips the fade, which also keeps it out of the division in draw.
        done = cacheType == CacheType.Memory || duration <= 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (done) {
            getDrawable().setAlpha(alpha);
            getDrawable().draw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        // For example, with a duration of 200 ms and 50 ms since the first draw, the fraction is
        // 0.25 and the alpha is 255 * 0.25 = 63.
        float fraction = Math.min(1f, (now - startTime) / (float) duration);
        done = fraction >= 1f;
        getDrawable().setAlpha((int) (alpha * fraction));
        getDrawable().draw(canvas);
        if (!done) {
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored rather than forwarded, so the fade scales toward this value and the finished
        // state applies it.
        this.alpha = alpha;
        invalidateSelf();
    }
}
