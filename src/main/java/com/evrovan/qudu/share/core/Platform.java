/*
 * Base class for a share target. share() either calls doShare directly or, when needPrepareShare
 * says so, runs doPrepareShareInBackground in a TaskRunner task and calls doShare on its
 * completion, skipping it if the activity is finishing or destroyed. Results reach one
 * PlatformActionListener through the trigger methods, each doing nothing when no listener is set.
 * Settings are looked up by getName() in ShareSDK.sPlatformSettings, and platforms sort by their
 * settings' sort id.
 */
package com.evrovan.qudu.share.core;

import android.app.Activity;
import android.content.Context;

import com.evrovan.qudu.app.BaseActivity;
import com.taltevel.common.async.TaskRunner;

import java.util.HashMap;

public abstract class Platform implements Comparable<Platform> {

    private PlatformActionListener mPlatformActionListener;
    private Context mContext;

    public PlatformActionListener getPlatformActionListener() {
        return mPlatformActionListener;
    }

    public Platform(Context context) {
        mContext = context;
    }

    public interface OnPrepareCompletedListener {
        void onPrepareStart();
        void onPrepareCompleted(Throwable throwable);
    }

    /**
     * The prepare listener may be null; its onPrepareStart fires before the task, and
     * onPrepareCompleted gets null on success or the exception on failure.
     */
    public final void share(final BaseActivity activity, final ShareParams params, final OnPrepareCompletedListener onPrepareCompletedListener) {
        if(needPrepareShare(params)) {
            if(onPrepareCompletedListener != null) {
                onPrepareCompletedListener.onPrepareStart();
            }
            TaskRunner.execute(new TaskRunner.CompletionTask() {
                @Override
                public void onCompleted() {
                    // Listener errors are caught and logged so they cannot stop the share that
                    // follows.
                    try{
                        if(onPrepareCompletedListener != null) {
                            onPrepareCompletedListener.onPrepareCompleted(null);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The activity may have closed while preparing; the prepare listener is still
                    // notified first.
                    if (activity.isFinishOrDestroy()) {
                        return;
                    }
                    doShare(activity, params);
                }

                @Override
                public void doInBackground() {
                    doPrepareShareInBackground(params);
                }

                @Override
                public void onException(Exception e) {
                    // On a preparation failure doShare is not called and the
                    // PlatformActionListener is not told; only the prepare listener learns of it.
                    try{
                        if (onPrepareCompletedListener != null) {
                            onPrepareCompletedListener.onPrepareCompleted(e);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            doShare(activity, params);
        }
    }

    protected abstract void doShare(final Activity activity, final ShareParams params);

    /**
     * Default: no preparation, so share() runs doShare at once on the calling thread.
     */
    protected boolean needPrepareShare(final ShareParams params) {
        return false;
    }

    protected void doPrepareShareInBackground(final ShareParams params){
        
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener platformActionListener) {
        mPlatformActionListener = platformActionListener;
    }

    public PlatformSettings getSettings() {
        // Keyed by getName(), so the name must match the key the settings were stored under.
        return ShareSDK.sPlatformSettings.get(getName());
    }

    public boolean needCheckClientValid() {
        return true;
    }

    public abstract boolean isClientValid();

    public Context getContext() {
        return mContext;
    }

    @Override
    public int compareTo(Platform another) {
        // Orders by ascending sortId, e.g. sortId 1 before 3.
        return Integer.valueOf(getSettings().getSortId()).compareTo(another.getSettings().getSortId());
    }

    public void triggerOnSelected(int action) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onSelected(this, action);
        }
    }

    public void triggerOnCancel(int action) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onCancel(this, action);
        }
    }

    public void triggerOnComplete(int action, HashMap<String, Object> object) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onComplete(this, action, object);
        }
    }

    public void triggerOnError(int action, int errorCode, String detail) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onError(this, action, errorCode, detail);
        }
    }

    public void triggerOnException(int action, Throwable t) {
        if (mPlatformActionListener != null) {
            mPlatformActionListener.onException(this, action, t);
        }
    }
}
