package com.ixlerel.dev354025.app687698;

/**
 * Shows track info with only the title and description. Unlike TrackInfoCallback, it prepares the
 * dialog before the fields are set.
 */
final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1587685842_a88aa8fc16 outer;
    final AudioItem item;
    
    TrackInfoRunnable(Audioplayer_1587685842_a88aa8fc16 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void run() {
        outer.removeDialog(3);
        Audioplayer_1587685842_a88aa8fc16.clearTrackInfo(outer);
        Audioplayer_1587685842_a88aa8fc16.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1587685842_a88aa8fc16.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
