/*
 * getThemeResId turns an attribute such as R.attr.toolbar_theme into a style id, getThemedContext
 * lays that style over a context, and the colour getters then read text colours from the wrapped
 * context. Each colour falls back to a fixed value when the style has none.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' music controls, which take their colours from the toolbar's
 * style (the theme attribute R.attr.toolbar_theme).
 */
public class ThemeUtils {

    /** The theme's value of attr: a resource id for a reference, the value itself otherwise; 0 when unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so for a reference attribute data holds the resource id itself
        // rather than the value it points to.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.data;
    }

    /** A context with the style themeResId over the context's theme, for the colour getters below. */
    public static Context getThemedContext(Context context, int themeResId) {
        // Colours come from the style only when the getters below are given this wrapped context,
        // not the original one.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The style's primary text colour: what is drawn on the toolbar. */
    public static int getPrimaryColor(Context themed) {
        // White when the theme defines no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The style's secondary text colour, or primaryColor when the style has none. */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        return getColor(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        // A one-element attribute array, so the colour is read at index 0.
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        // A colour state list yields its default colour; an unset attribute gives the fallback.
        int color = a.getColor(0, fallback);
        // Returns the array to the framework's pool; it must not be used after this.
        a.recycle();
        return color;
    }
}
