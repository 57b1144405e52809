package com.ixlerel.dev354025.app687698;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The AsyncTask base of the track info loaders, which the players keep while the progress dialog
 * shows and cancel when it is cancelled. A loader reads in the background and reports on the main
 * thread; a cancelled loader reports nothing.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * A player's side of a loader. The loader is not given the item, so showTrackInfo gets null for
     * it; the player knows its item.
     */
    interface LoaderControl {
        void showTrackInfo(AudioItem item, StreamMetadata metadata);

        /** action names the step that failed, error the loader's class, info the URL it was given. */
        void logError(String action, Class<?> error, String info, int code);
    }

    /** Tags reach a TrackInfoListener as they are. */
    static InfoCallback infoCallback(final TrackInfoListener listener) {
        return new InfoCallback() {
            @Override
            public void onInfoLoaded(TrackDetails details) {
                listener.setInfo(details);
            }
        };
    }

    /** A LoaderControl shows only stream metadata, so tags reach it as empty metadata. */
    static InfoCallback infoCallback(final LoaderControl control) {
        return new InfoCallback() {
            @Override
            public void onInfoLoaded(TrackDetails details) {
                control.showTrackInfo(null, StreamMetadata.empty());
            }
        };
    }

    /** Reads artist, album and year from a retriever whose data source is set; missing tags are null. */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
