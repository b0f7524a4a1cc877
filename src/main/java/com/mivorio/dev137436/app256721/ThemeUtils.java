/*
 * Looks up theme attributes. obtainTheme wraps a context in an overlay theme, and the colour
 * getters read textColorPrimary or textColorSecondary from such a wrapped context, falling back
 * when the attribute is unset.
 */
package com.mivorio.dev137436.app256721;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours out of theme overlays (the toolbar theme). */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, 0 when unset. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references; an attribute holding a literal value rather than a
        // resource still gives resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context themed) {
        // The fallback 0 is fully transparent black.
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        // The array holds only attr, so index 0 reads it; recycle runs in finally because
        // TypedArrays are pooled.
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
