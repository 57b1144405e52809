package com.ixlerel.dev354025.app687698;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given by the AssetFileDescriptor that AssetManager.openFd opened,
 * into TrackDetails; null when the asset can't be read. The descriptor is closed afterwards.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackDetails> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    AssetInfoTask(TrackInfoListener listener) {
        this(infoCallback(listener));
    }

    AssetInfoTask(LoaderControl control) {
        this(infoCallback(control));
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor afd = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a stretch of the APK file, so the retriever is given its offset and length.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfoLoaded(details);
    }
}
