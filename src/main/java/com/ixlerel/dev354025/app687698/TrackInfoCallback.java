package com.ixlerel.dev354025.app687698;

/**
 * Fills the track-info fields from the loaded details and then shows dialog 2. If the details are
 * null, artist, album and year are blank. The dialog is prepared after the fields are set.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_1587685842_a88aa8fc16 outer;
    final AudioItem item;
    
    TrackInfoCallback(Audioplayer_1587685842_a88aa8fc16 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onInfoLoaded(final TrackDetails trackDetails) {
        outer.removeDialog(3);
        Audioplayer_1587685842_a88aa8fc16.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (trackDetails != null) {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoYear = trackDetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1587685842_a88aa8fc16.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1587685842_a88aa8fc16.prepareTrackInfoDialog(outer);
        outer.showDialog(2);            
    }

}
