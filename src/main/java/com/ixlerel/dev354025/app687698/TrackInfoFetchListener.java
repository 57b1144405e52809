package com.ixlerel.dev354025.app687698;

/**
 * Hands fetched metadata to the outer screen. On failure it may keep the returned HTML.
 */
final class TrackInfoFetchListener implements StreamInfoTask.OnFetchListener {
    final Audioplayer_1587685842_a88aa8fc16 outer;
    final AudioItem item;

    TrackInfoFetchListener(Audioplayer_1587685842_a88aa8fc16 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onFetched(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);            
    }

    @Override
    public void onError(String htmlString, int errorReason) {
        switch (errorReason) {
            // Only these two reasons store the HTML. All other reasons are ignored.
            case -3:
            case -1:
                outer.lastBadHtml = htmlString;
                break;
        }
    }    

}
