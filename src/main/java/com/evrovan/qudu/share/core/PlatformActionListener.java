/*
 * Callbacks a Platform fires for an action's completion, error, cancel, selection or exception,
 * each tagged with the action code.
 */
package com.evrovan.qudu.share.core;

import java.util.HashMap;

public interface PlatformActionListener{
    /**
     * The only action code defined here, used for shares.
     */
    public static final int ACTION_SHARE = 0x1;
     
    void onComplete(Platform platform, int action, HashMap<String, Object> res);
    void onError(Platform platform, int action, int errorCode, String detail);
    void onCancel(Platform platform, int action);
    void onSelected(Platform platform, int action);
    void onException(Platform platform, int action, Throwable t);
}
