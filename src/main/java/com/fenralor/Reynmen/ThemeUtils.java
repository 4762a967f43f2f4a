package com.fenralor.Reynmen;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the colour the theme gives the attribute, or 0 if it gives none
     */
    public static int resolveColorAttr(Context context, int attr) {
        // 0 is also transparent black, so a caller can't tell "none" from a transparent colour.
        return resolveColor(context, attr, 0);
    }

    /**
     * @return the resource id the theme gives the attribute, or 0 if it gives none
     */
    public static int resolveResourceIdAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 is never a valid resource id, so it marks "none".
            return values.getResourceId(0, 0);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even when the lookup
            // throws.
            values.recycle();
        }
    }

    /**
     * @return the context with the theme applied on top of its own
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        // -1 is 0xFFFFFFFF, opaque white, which is used when the theme gives no colour.
        return resolveColor(context, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // For a ColorStateList attribute, such as the text colours, this returns the list's
            // default colour.
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
