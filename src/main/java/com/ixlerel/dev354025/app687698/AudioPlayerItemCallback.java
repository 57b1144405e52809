package com.ixlerel.dev354025.app687698;

final class AudioPlayerItemCallback implements StreamInfoTask.OnFetchListener {
    final Audioplayer_1609084998_7f194ae5c6 player;
    final AudioItem item;

    AudioPlayerItemCallback(Audioplayer_1609084998_7f194ae5c6 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onFetched(StreamMetadata metadata) {
        player.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Keeps the URL only for ERROR_NO_PAGE and ERROR_BAD_PAGE. Other errors leave lastBadHtml
        // unchanged and are otherwise ignored.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            player.lastBadHtml = url;
        }
    }
}
