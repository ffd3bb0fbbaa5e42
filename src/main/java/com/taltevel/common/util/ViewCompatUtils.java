/*
 * Picks the API 16 method names when PlatformUtils.isJellyBeanOrLater() is true and the older
 * names otherwise. The runtime check guards the newer calls, and @TargetApi only silences lint for
 * them.
 */
package com.taltevel.common.util;

import android.annotation.TargetApi;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ViewCompatUtils {

    @TargetApi(16)
    public static void removeGlobalLayoutListener(ViewTreeObserver treeObserver, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (PlatformUtils.isJellyBeanOrLater()) {
            treeObserver.removeOnGlobalLayoutListener(listener);
        } else {
            treeObserver.removeGlobalOnLayoutListener(listener);
        }
    }

    @TargetApi(16)
    public static void setViewAlpha(ImageView view, int alpha) {
        if (PlatformUtils.isJellyBeanOrLater()) {
            view.setImageAlpha(alpha);
        } else {
            // The int alpha runs from 0 to 255 for both methods.
            view.setAlpha(alpha);
        }
    }

}
