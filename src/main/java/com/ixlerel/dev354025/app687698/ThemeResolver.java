package com.ixlerel.dev354025.app687698;

import android.content.Context;
import android.graphics.Color;

/**
 * Theme and naming look-ups: the web page's window colour and the source the players name in
 * their share text when a track has none.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /** The theme's window background colour (android:colorBackground), white when it has none. */
    public static int resolveColor(Context context) {
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** The string id of the default source: the app's name. */
    public static int getDefaultSourceId(Context context) {
        return R.string.app_name;
    }

    /** The name of the source sourceId names. */
    public static String getSourceName(Context context, int sourceId) {
        return context.getString(sourceId);
    }
}
