package com.ixlerel.dev354025.app687698;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer and reports its state by local broadcast.
 */
public class AudioService extends Service {

    /** The running service, if any; the PlaylistManagers reach it through the statics below. */
    private static AudioService sInstance;

    private Playlist playlist;

    /**
     * Called by the PlaylistManagers when a playlist has been loaded. A playing playlist with the
     * same id takes the new tracks.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = sInstance;
        if (service != null) {
            service.takeTracks(loaded);
        }
    }

    /**
     * Called by the PlaylistManagers when a playlist has been expanded. A playing playlist with the
     * same id takes the new tracks.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = sInstance;
        if (service != null) {
            service.takeTracks(expanded);
        }
    }

    private synchronized void takeTracks(Playlist newPlaylist) {
        if (newPlaylist != null && playlist != null && playlist.playlistId != null
                && playlist.playlistId.equals(newPlaylist.playlistId)) {
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
