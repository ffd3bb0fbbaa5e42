/*
 * Registers itself as a global layout listener on construction and ignores layouts that leave
 * either side at 0. On the first layout that gives a size, it unregisters, drops its own entry
 * from ImageLoader.requestViews, and replays the stored builder into the target.
 */
package com.taltevel.common.imagecache;

import android.view.View;
import android.view.ViewTreeObserver;

import com.taltevel.common.imagecache.target.Target;
import com.taltevel.common.util.ViewCompatUtils;

/**
 * Holds a request for a target that has no size yet and starts it after the layout that gives
 * the target one.
 */
class PendingImageRequestCreator implements ViewTreeObserver.OnGlobalLayoutListener {
    private final RequestBuilder builder;
    private final Target target;
    private final LoadCallback callback;

    PendingImageRequestCreator(RequestBuilder builder, Target target, LoadCallback callback) {
        this.builder = builder;
        this.target = target;
        this.callback = callback;
        target.getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (target.getWidth() == 0 || target.getHeight() == 0) {
            return;
        }
        View view = target.getView();
        cancel();
        // Removes the entry only if it still points here, so a newer request for the same view is
        // kept.
        if (ImageLoader.requestViews.get(view) == this) {
            ImageLoader.requestViews.remove(view);
        }
        builder.into(target, callback);
    }

    void cancel() {
        ViewTreeObserver observer = target.getView().getViewTreeObserver();
        // Removing from a dead observer throws, so liveness is checked first.
        if (observer.isAlive()) {
            ViewCompatUtils.removeGlobalLayoutListener(observer, this);
        }
    }
}
