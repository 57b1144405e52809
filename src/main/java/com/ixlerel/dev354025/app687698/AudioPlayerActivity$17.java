package com.ixlerel.dev354025.app687698;

/**
 * Removes dialog 3, fills the track info fields from the fetched details, and shows dialog 2.
 */
final class AudioPlayerActivity$17 implements InfoCallback {

    final AudioItem item;
    final Audioplayer_1609084998_7f194ae5c6 player;

    AudioPlayerActivity$17(Audioplayer_1609084998_7f194ae5c6 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackDetails details) {
        player.removeDialog(3);
        player.removeTrackInfo();
        player.trackInfoTitle = item.title;
        // Without details, artist, album and year are set to empty strings rather than null. The
        // Shoutcast field is always empty.
        if(details != null) {
            player.trackInfoArtist = details.artist;
            player.trackInfoAlbum = details.album;
            player.trackInfoYear = details.year;
        }
        else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.restoreTrackInfoOrientation();
        // Marked ready before dialog 2 is shown.
        player.showingTrackInfo = true;
        player.setTrackInfoDismissHandler();
        player.showDialog(2);
    }
}
