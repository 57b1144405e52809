package com.ixlerel.dev354025.app687698;

import android.content.Context;

import java.util.Locale;

/**
 * The app's player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type named by R.string.player_type ("stream" or "podcast"). */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getString(R.string.player_type).trim().toUpperCase(Locale.US));
    }
}
