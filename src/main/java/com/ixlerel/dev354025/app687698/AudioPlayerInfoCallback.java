/*
 * Fills the player's track-info fields when details for one item arrive, then shows the track-info
 * dialog. Title and description always come from the item. Artist, album and year come from the
 * details, or become empty strings when the details are null, so the dialog still opens. The
 * progress dialog and pending fetch are cleared first, and any earlier track-info dialog is
 * removed just before the new one is shown.
 */
package com.ixlerel.dev354025.app687698;

final class AudioPlayerInfoCallback implements InfoCallback {
    final Audioplayer_1609084998_7f194ae5c6 player;
    final AudioItem item;

    AudioPlayerInfoCallback(Audioplayer_1609084998_7f194ae5c6 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackDetails info) {
        player.removeDialog(Audioplayer_1609084998_7f194ae5c6.DIALOG_GETTING_TRACKINFO);
        player.clearTrackInfoFetch();
        player.trackInfoTitle = this.item.title;
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = this.item.description;
        player.restoreTrackInfoOrientation();
        player.showingTrackInfo = true;
        player.removeTrackInfoDialog();
        player.showDialog(Audioplayer_1609084998_7f194ae5c6.DIALOG_TRACKINFO);
    }
}
