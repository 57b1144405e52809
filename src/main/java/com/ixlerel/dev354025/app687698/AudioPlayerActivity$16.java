package com.ixlerel.dev354025.app687698;

final class AudioPlayerActivity$16 implements StreamInfoTask.OnFetchListener {

    final AudioItem item;
    final Audioplayer_1609084998_7f194ae5c6 player;

    AudioPlayerActivity$16(Audioplayer_1609084998_7f194ae5c6 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onFetched(StreamMetadata meta) {
        player.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String url, int streamMetaError) {
        // Only error codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
        if (streamMetaError == -3 || streamMetaError == -1) {
            player.lastBadHtml = url;
        }
    }
}
