/*
 * Resolves theme attributes to resource ids and colours. A caller wraps a context in a style with
 * getThemedContext, then reads the text and accent colours from that wrapped context. Each colour
 * has a fallback for when the theme leaves the attribute unset.
 */
package com.norsatra.gambia.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme (R.attr.toolbar_theme) for the player controls. */
public class ThemeUtils {

    /** The resource id that a theme attribute names, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, the lookup follows references to their final value before the id
        // is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        // The fixed fallback applies only when the theme has no textColorPrimary.
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's accent colour, or the fallback when it has none. */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        // The one-element array puts the attribute at index 0, and recycle in finally frees the
        // TypedArray even if getColor throws.
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
