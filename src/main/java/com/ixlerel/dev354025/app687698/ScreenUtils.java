package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen size and theme look-ups for the screens.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True on large and extra large screens (tablets). */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The colour the context's theme gives attr, or 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource (e.g. a style) the context's theme gives attr, or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** context with theme themeId laid over its own. */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour (0 when it has none). */
    public static int primaryColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or defaultColor when it has none. */
    public static int secondaryColor(Context context, int defaultColor) {
        return color(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int color(Context context, int attr, int defaultColor) {
        // A colour state list (as text colours are) gives its default colour.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
