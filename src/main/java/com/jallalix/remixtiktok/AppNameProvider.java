package com.jallalix.remixtiktok;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
public final class AppNameProvider {
    private AppNameProvider() {
    }

    /**
     * The string resource of the application label; 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name from resId, or the application label when resId is not a resource id.
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
