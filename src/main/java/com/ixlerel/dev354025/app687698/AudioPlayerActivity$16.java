package com.ixlerel.dev354025.app687698;

final class AudioPlayerActivity$16 implements StreamInfoTask.OnFetchListener {

    final AudioItem item;
    final AudioPlayerActivity player;

    AudioPlayerActivity$16(AudioPlayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onFetched(StreamMetadata meta) {
        AudioPlayerActivity.access$3300(player, item, meta);
    }

    @Override
    public final void onError(String url, int streamMetaError) {
        // Only error codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
        if (streamMetaError == -3 || streamMetaError == -1) {
            player.lastBadHtml = url;
        }
    }
}
