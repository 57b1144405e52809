package com.ixlerel.dev354025.app687698;

/**
 * Removes dialog 3, fills the track info fields from the fetched details, and shows dialog 2.
 */
final class AudioPlayerActivity$17 implements InfoCallback {

    final AudioItem item;
    final AudioPlayerActivity player;

    AudioPlayerActivity$17(AudioPlayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackDetails details) {
        player.removeDialog(3);
        AudioPlayerActivity.access$5300(player);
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
        AudioPlayerActivity.access$5100(player);
        // Marked ready before dialog 2 is shown.
        player.trackInfoReady = true;
        AudioPlayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
