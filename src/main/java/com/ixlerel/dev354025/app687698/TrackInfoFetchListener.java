package com.ixlerel.dev354025.app687698;

/**
 * Hands fetched metadata to the player screen. On failure it may keep the stream's URL.
 */
final class TrackInfoFetchListener implements StreamInfoTask.OnFetchListener {
    final Audioplayer_1587685842_a88aa8fc16 player;
    final AudioItem item;

    TrackInfoFetchListener(Audioplayer_1587685842_a88aa8fc16 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void onFetched(StreamMetadata metadata) {
        player.showTrackInfo(item, metadata);            
    }

    @Override
    public void onError(String url, int errorCode) {
        switch (errorCode) {
            // Only these two codes store the URL. All other codes are ignored.
            case StreamInfoTask.ERROR_NO_PAGE:
            case StreamInfoTask.ERROR_BAD_PAGE:
                player.lastBadHtml = url;
                break;
        }
    }    

}
