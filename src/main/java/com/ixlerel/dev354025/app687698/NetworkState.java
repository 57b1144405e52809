package com.ixlerel.dev354025.app687698;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device and the app's settings allow: a network connection, the audio cache
 * (R.bool.audio_cache_enabled) and downloads into it (R.bool.audio_auto_download). The callers
 * hold no context, so the application's is used.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static Context context() {
        return ActivityThread.currentApplication();
    }

    /** True while the device has a connected network. */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /** True when the app's settings let the players keep audio in the cache. */
    public static boolean isCacheAvailable() {
        return context().getResources().getBoolean(R.bool.audio_cache_enabled);
    }

    /** True when the cache may fetch tracks now: settings allow it and there is a network. */
    public static boolean isDownloadAllowed() {
        return isCacheAvailable() && context().getResources().getBoolean(R.bool.audio_auto_download)
                && isAvailable();
    }
}
