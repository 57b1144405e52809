package com.ixlerel.dev354025.app687698;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a network file, given by its URL, into TrackDetails; null when the file can't
 * be read.
 */
final class NetworkInfoTask extends TrackInfoLoader<String, TrackDetails> {
    private final InfoCallback callback;

    NetworkInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    NetworkInfoTask(TrackInfoListener listener) {
        this(infoCallback(listener));
    }

    NetworkInfoTask(LoaderControl control) {
        this(infoCallback(control));
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form reads http URLs; the plain one takes only local paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfoLoaded(details);
    }
}
