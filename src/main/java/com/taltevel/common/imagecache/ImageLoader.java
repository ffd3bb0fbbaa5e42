/*
 * Static entry point: init validates an ImageConfig, builds the fetcher and stores the fade-in
 * mode and bitmap config, and load returns a RequestBuilder. Requests for views that are not yet
 * measured wait in a weak map keyed by view, which holds at most one pending request per view.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.taltevel.common.imagecache.target.Target;

import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

    /**
     * Weak keys let a discarded view drop its pending request.
     */
    static  Map<View,PendingImageRequestCreator> requestViews = new WeakHashMap<View,PendingImageRequestCreator>();
    private static TriState mode = TriState.FALSE;
    private static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;


    public static void init(Context context,ImageConfig config) {
        // Validation comes first, so a bad config throws before the fetcher exists. Mode and
        // bitmap config are updated on every call, even though the fetcher keeps its first config.
        validate(config);
        ImageFetcher.init(context,config);
        mode = config.getCacheMode();
        bitmapConfig = config.getBitmapConfig();
    }

    @Deprecated
    public static void init(Context context,String path) {
        ImageConfig config = new ImageConfig();
        config.setMainPath(path);
        init(context,config);
    }

    private static void validate(ImageConfig config) {
        if (TextUtils.isEmpty(config.getMainPath()))
            throw new IllegalArgumentException("You must set mainPath at least");
        // Zero sizes pass; only negatives are rejected.
        if(config.getMainMaxSize()<0||config.getSecondMaxSize()<0){
            throw new IllegalArgumentException("maxsize must upper than zero");
        }
        if(config.getMainPath().equals(config.getSecondPath())){
            throw new IllegalArgumentException("main path cannot equal second path");
        }
    }

    public static TriState getMode() {
        return mode;
    }

    public static Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public static RequestBuilder load(String url){
        return new RequestBuilder(url);
    }

    static void submitRequest(RequestBuilder builder, Target target, LoadCallback callback){
        // A newer request for the same view cancels and replaces the queued one.
        if(requestViews.containsKey(target.getView())){
            cancelRequest(target.getView());
        }
        requestViews.put(target.getView(),new PendingImageRequestCreator(builder,target,callback));
    }

    static boolean cancelRequest(View view){
        PendingImageRequestCreator creator = requestViews.remove(view);
        if(creator!=null){
            creator.cancel();
            return true;
        }
        return false;
    }

    public enum TriState {
        TRUE,
        FALSE,
        IGNORE;
    }
}
