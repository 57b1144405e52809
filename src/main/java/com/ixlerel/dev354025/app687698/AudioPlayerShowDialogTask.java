/*
 * Shows the track-info dialog without fetched details. It first clears the progress dialog, the
 * pending fetch and any old track-info dialog. It then takes only the title and description from
 * the item and leaves artist, album, year and the shoutcast field empty.
 */
package com.ixlerel.dev354025.app687698;

final class AudioPlayerShowDialogTask implements Runnable {
    final Audioplayer_1609084998_7f194ae5c6 player;
    final AudioItem item;

    AudioPlayerShowDialogTask(Audioplayer_1609084998_7f194ae5c6 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1609084998_7f194ae5c6.DIALOG_GETTING_TRACKINFO);
        player.clearTrackInfoFetch();
        player.removeTrackInfoDialog();
        player.trackInfoTitle = this.item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = this.item.description;
        player.restoreTrackInfoOrientation();
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1609084998_7f194ae5c6.DIALOG_TRACKINFO);
    }
}
