package com.ixlerel.dev354025.app687698;

/**
 * Fills the track-info fields from the loaded details and then shows dialog 2. If the details are
 * null, artist, album and year are blank. The old dialog is removed after the fields are set.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audioplayer_1587685842_a88aa8fc16 player;
    final AudioItem item;
    
    TrackInfoCallback(Audioplayer_1587685842_a88aa8fc16 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void onInfoLoaded(final TrackDetails trackDetails) {
        player.removeDialog(Audioplayer_1587685842_a88aa8fc16.DIALOG_GETTING_TRACKINFO);
        Audioplayer_1587685842_a88aa8fc16.clearTrackInfoFetch(player);
        player.trackInfoTitle = item.title;
        if (trackDetails != null) {
            player.trackInfoArtist = trackDetails.artist;
            player.trackInfoAlbum = trackDetails.album;
            player.trackInfoYear = trackDetails.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1587685842_a88aa8fc16.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        Audioplayer_1587685842_a88aa8fc16.removeTrackInfoDialog(player);
        player.showDialog(Audioplayer_1587685842_a88aa8fc16.DIALOG_TRACKINFO);
    }

}
