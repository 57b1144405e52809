package com.ixlerel.dev354025.app687698;

final class AudioPlayerItemCallback implements StreamInfoTask.OnFetchListener {
    final Audioplayer_1609084998_7f194ae5c6 player;
    final AudioItem item;

    AudioPlayerItemCallback(Audioplayer_1609084998_7f194ae5c6 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onFetched(StreamMetadata loadedItem) {
        player.showTrackInfo(this.item, loadedItem);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Keeps the HTML only for error codes -3 and -1. Other errors leave lastBadHtml unchanged
        // and are otherwise ignored.
        if (errorCode == -3 || errorCode == -1) {
            player.lastBadHtml = badHtml;
        }
    }
}
