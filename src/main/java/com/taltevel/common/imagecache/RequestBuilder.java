/*
 * Fluent builder for one image request. Setters fill package fields, and one of three endings
 * turns them into an ImageRequest for the fetcher singleton. load hands off to loadImage with the
 * builder's own size, and start runs loadImageSync. into binds a target view and queues the
 * request through ImageLoader while the target is unmeasured. Each ending calls prepare first to
 * fill in a default callback and filter and to wrap the error listener.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.taltevel.common.imagecache.drawable.ScalingUtils;
import com.taltevel.common.imagecache.option.DisplayOptions;
import com.taltevel.common.imagecache.target.ImageViewTarget;
import com.taltevel.common.imagecache.target.RequestSize;
import com.taltevel.common.imagecache.target.Target;
import com.taltevel.common.imagecache.transform.Transformation;

import java.io.FileDescriptor;

public class RequestBuilder {
    String url;
    Placeholder errorHolder;
    Drawable placeholder;
    /**
     * Zero means no fixed size; into then waits for the target's measured size.
     */
    int width;
    int height;
    ProgressListener listener;
    String source;
    /**
     * Used only when the global mode is IGNORE; see ImageRequest.applyMode.
     */
    boolean fadeIn=true;
    BitmapFilter bitmapFilter;
    Transformation transformation;
    boolean shouldTransform = false;
    ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_XY;
    PointF focusPoint = new PointF(0.5f,0.5f);
    boolean retry = false;
    boolean circle = false;
    /**
     * When false, into skips waiting for measurement and ImageFetcher reads from the main disk
     * cache.
     */
    boolean cacheable =true;
    boolean verify = true;
    LoadCallback callback;
    ImageLoadErrorListener errorListener;

    public RequestBuilder(@NonNull String source){
        this.source = source;
    }

    public RequestBuilder setListener(@NonNull ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder setBitmapFilter(@NonNull BitmapFilter filter){
        this.bitmapFilter = filter;
        return this;
    }

    public RequestBuilder setPlaceholder(@DrawableRes int res){
        // Needs ImageLoader.init first: getInstance returns null before it, and the fetcher's
        // resources resolve the drawable.
        placeholder = ImageFetcher.getInstance().resources.getDrawable(res);
        return this;
    }

    public RequestBuilder placeholder(@DrawableRes int res){
        return setPlaceholder(res);
    }

    public RequestBuilder filter(@NonNull BitmapFilter filter){
        return setBitmapFilter(filter);
    }

    public RequestBuilder setErrorListener(ImageLoadErrorListener errorListener){
        this.errorListener = errorListener;
        return this;
    }

    /**
     * false keeps the result out of the memory cache and never serves it from there.
     */
    public RequestBuilder memoryCache(boolean enabled){
        cacheable = enabled;
        return this;
    }

    public RequestBuilder withOptions(DisplayOptions options){
        // A zero resource keeps the current placeholder, but fadeIn is always overwritten by the
        // options.
        if(options.placeholderRes != 0)
            setPlaceholder(options.placeholderRes);
        fadeIn = options.fadeIn;
        return this;
    }

    public RequestBuilder setFadeIn(boolean fadeIn){
        this.fadeIn = fadeIn;
        return this;
    }

    public RequestBuilder setTransformation(Transformation transformation){
        this.transformation = transformation;
        return this;
    }

    public void load(){
        load(null);
    }

    public void load(LoadCallback callback) {
        this.callback = callback;
        // prepare must run before the ImageRequest is built, since the request copies callback and
        // bitmapFilter, both marked non-null there.
        prepare();
        ImageRequest request = new ImageRequest(this.callback, listener, transformation, bitmapFilter, errorHolder, url,placeholder,fadeIn,width,height,shouldTransform,scaleType,focusPoint,cacheable,retry,circle,verify);
        // The builder's own width and height become the size; zero values are passed on as they
        // are.
        RequestSize size = new RequestSize();
        size.setWidth(width);
        size.setHeight(height);
        ImageFetcher.getInstance().loadImage(source,size,request);
    }

    /**
     * Loads on the calling thread: the filter and callback have run when this returns.
     */
    public void start() {
        // Unlike load and into, no callback is passed here, so prepare supplies the default unless
        // the field was already set.
        prepare();
        ImageRequest request = new ImageRequest(this.callback, listener, transformation, bitmapFilter, errorHolder, url,placeholder,fadeIn,width,height,shouldTransform,scaleType,focusPoint,cacheable,retry,circle,verify);
        RequestSize size = new RequestSize();
        size.setWidth(width);
        size.setHeight(height);
        ImageFetcher.getInstance().loadImageSync(source,size,request);
    }

    public void into(@NonNull ImageView imageView,LoadCallback callback) {
        into(new ImageViewTarget(imageView),callback);
    }

    public void into(@NonNull ImageView imageView) {
        into(new ImageViewTarget(imageView));
    }

    public void into(@NonNull Target target){
        into(target,null);
    }

    public void into(@NonNull Target target, LoadCallback callback) {
        // Any request still queued for this view is cancelled first, so only this call's request
        // stays in play.
        ImageLoader.cancelRequest(target.getView());
        // Without an explicit size, wait until the target has been measured
        if(cacheable&&(width == 0 || height == 0)) {
            // Example: width 0 with the target measured at 300x200 loads now and keeps width 0 in
            // the request; a 0x0 target queues the request instead. With cacheable false the load
            // never waits.
            int width = target.getWidth();
            int height = target.getHeight();
            if(width == 0 || height == 0){
                queueRequest(target,callback);
                return;
            }
        }
        this.callback = callback;
        prepare();
        ImageRequest request = new ImageRequest(this.callback, listener, transformation, bitmapFilter, errorHolder, url,placeholder,fadeIn,width,height,shouldTransform,scaleType,focusPoint,cacheable,retry,circle,verify);
        ImageFetcher.getInstance().loadImage(source,target,request);
    }

    private void prepare(){
        // Defaults fill in only what is unset; the error listener wrapper goes outermost, around
        // the default or given callback.
        if(callback == null)
            callback = new DefaultLoadCallback();
        if(bitmapFilter == null)
            bitmapFilter = new NoOpBitmapFilter();
        if(errorListener != null)
            callback = new ErrorListenerCallback(callback, errorListener);
    }

    private void queueRequest(final Target target, LoadCallback callback) {
        ImageLoader.submitRequest(this,target,callback);
    }

    /**
     * Passes everything to the request's callback and errors also to the error listener.
     */
    static class ErrorListenerCallback implements LoadCallback {
        private final LoadCallback callback;
        private final ImageLoadErrorListener errorListener;

        ErrorListenerCallback(LoadCallback callback, ImageLoadErrorListener errorListener) {
            this.callback = callback;
            this.errorListener = errorListener;
        }

        @Override
        public void onLoaded(String url, Drawable drawable) {
            callback.onLoaded(url, drawable);
        }

        @Override
        public void onError(String url, ErrorType errorType) {
            // The request's callback runs before the error listener.
            callback.onError(url, errorType);
            errorListener.onLoadError(url, errorType);
        }
    }

    /**
     * Default filter used by prepare; it returns false for every bitmap and file.
     */
    static class NoOpBitmapFilter implements BitmapFilter {

        @Override
        public boolean filterBitmap(Bitmap bitmap, CacheType bindCacheType) {
            return false;
        }

        @Override
        public boolean filterFile(FileDescriptor fileDescriptor) {
            return false;
        }
    }
}
