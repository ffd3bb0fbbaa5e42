/*
 * Immutable set of options for one load, built by RequestBuilder. prepareDrawable turns a loaded
 * drawable into what is displayed by running, in order, the transformation, the scale-type
 * wrapper, the fade-in wrapper and, before Honeycomb, a CompatDrawable wrapper. Each later step
 * wraps the result of the earlier ones.
 */
package com.taltevel.common.imagecache;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltevel.common.imagecache.drawable.FadeInDrawable;
import com.taltevel.common.imagecache.drawable.ForwardingDrawable;
import com.taltevel.common.imagecache.drawable.ScaleTypeDrawable;
import com.taltevel.common.imagecache.drawable.ScalingUtils;
import com.taltevel.common.imagecache.transform.Transformation;
import com.taltevel.common.util.VersionUtil;

public class ImageRequest {
    @NonNull
    public final LoadCallback callback;

    @Nullable
    public final ProgressListener listener;

    @Nullable
    public final Transformation transformation;

    @NonNull
    public final BitmapFilter bitmapFilter;

    public final boolean fadeIn;

    public final Drawable placeholder;

    public final String key;

    /**
     * Zero or less means use the target's size; see ImageSizeUtils.
     */
    public final int width;

    public final int height;

    public final ScalingUtils.ScaleType scaleType;

    @NonNull
    public final PointF focusPoint;

    /**
     * Selects the extra disk cache in ImageFetcher when one exists, and controls memory caching.
     */
    public final boolean cacheable;

    public final boolean retry;

    public final boolean circle;

    public final boolean verify;

    public final Placeholder errorHolder;

    public final boolean shouldTransform;

    public ImageRequest(@NonNull LoadCallback callback, ProgressListener listener, @Nullable Transformation transformation
            , @NonNull BitmapFilter bitmapFilter, Placeholder holder
            , String key, Drawable placeholder, boolean fadeIn, int width, int height, boolean shouldTransform, ScalingUtils.ScaleType scaleType, @NonNull PointF focusPoint, boolean cacheable, boolean retry, boolean circle, boolean verify) {
        this.callback = callback;
        this.listener = listener;
        this.transformation = transformation;
        this.bitmapFilter = bitmapFilter;
        this.fadeIn = fadeIn;
        this.placeholder = placeholder;
        this.errorHolder = holder;
        this.key = key;
        this.width = width;
        this.height = height;
        this.shouldTransform = shouldTransform;
        this.scaleType = scaleType;
        this.focusPoint = focusPoint;
        this.cacheable = cacheable;
        this.retry = retry;
        this.circle = circle;
        this.verify = verify;
    }

    public Drawable prepareDrawable(Drawable drawable,Resources resources,CacheType cacheType){
        // Example: with a transformation, shouldTransform set and mode TRUE, the result is a
        // FadeInDrawable around a ScaleTypeDrawable around the transformed drawable.
        return wrapDrawable(applyMode(applyScaleType(applyTransformation(drawable)),resources,cacheType));
    }

    public Drawable wrapDrawable(Drawable drawable){
        if(!VersionUtil.hasHoneycomb()) {
            return new CompatDrawable(drawable);
        }
        return drawable;
    }

    private Drawable applyMode(Drawable drawable,Resources resources,CacheType cacheType){
        // TRUE and FALSE override this request's fadeIn; for example, mode FALSE shows a request
        // built with fadeIn true without fading.
        ImageLoader.TriState mode = ImageLoader.getMode();
        // IGNORE defers the decision to the request itself
        boolean fadeIn = (mode== ImageLoader.TriState.IGNORE?this.fadeIn: mode== ImageLoader.TriState.TRUE);
        return fadeIn?new FadeInDrawable(drawable,resources,cacheType):drawable;
    }

    private Drawable applyTransformation(Drawable drawable) {
        if(transformation!=null){
            // The returned drawable replaces the input for all later steps.
            Drawable transform = transformation.transform(drawable);
            if(isVerifyEnabled()){
                verifyTransform(drawable,transform);
            }
            return transform;
        }else
            return drawable;
    }

    private boolean isVerifyEnabled() {
        return false;
    }

    private void verifyTransform(Drawable origin,Drawable result) {
        // Bitmaps are compared by reference, so the transformation must keep the same Bitmap
        // instance.
        if(CompatDrawable.getBitmap(origin)!=CompatDrawable.getBitmap(result)) throw new IllegalStateException("transformation not allowed change bitmap!");
        if(!BitmapDrawable.class.isInstance(result)
                ||!ForwardingDrawable.class.isInstance(result))
            throw new IllegalStateException("transformation result must be a BitmapDrawable or ForwardingDrawable");
    }

    private Drawable applyScaleType(Drawable drawable){
        // The focus point is set on the wrapper only here; scaleType and focusPoint have no effect
        // when shouldTransform is false.
        if(shouldTransform){
            ScaleTypeDrawable scaleTypeDrawable = new ScaleTypeDrawable(drawable, scaleType);
            scaleTypeDrawable.setFocusPoint(focusPoint);
            return scaleTypeDrawable;
        }
        return drawable;
    }

    /**
     * Applies only the scale type: no transformation, fade-in or compat wrapping.
     */
    public Drawable applyEffects(Drawable drawable) {
        return applyScaleType(drawable);
    }
}
