// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.util.ResourceUtil): the SDK finds its resources
// in the app by name (0 when there is none).
package com.evrovan.passportsdk.util;

import android.content.Context;

public class ResourceUtil {
    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getColorId(Context context, String name) {
        return getId(context, name, "color");
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }
}
