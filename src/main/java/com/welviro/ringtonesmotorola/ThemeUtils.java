package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the theme overlay the toolbar_theme attribute names: the screens draw their music
 * controls in its text colour, and a control's inactive state in a dimmed form of that colour.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme (overlay) applied over its own theme. */
    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour with its alpha scaled by the context theme's disabled alpha. */
    public static int getAccentColor(Context context, int baseColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (Math.round((baseColor >>> 24) * alpha) << 24) | (baseColor & 0x00FFFFFF);
    }

    /** The colour a theme attribute gives (the default colour of a colour state list), or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
