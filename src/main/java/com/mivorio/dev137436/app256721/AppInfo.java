/*
 * Resolves the app's display name: getNameResId gives the manifest label's resource id, and
 * getName reads that resource when it is positive, otherwise the package manager's loaded label.
 */
package com.mivorio.dev137436.app256721;

import android.content.Context;

/** The app's display name. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
