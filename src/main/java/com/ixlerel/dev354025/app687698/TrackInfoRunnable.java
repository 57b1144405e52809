/*
 * Fills the player's track-info fields for an item with no fetched details, then opens the
 * track-info dialog.
 */
package com.ixlerel.dev354025.app687698;

/**
 * Shows track info with only the title and description. Unlike TrackInfoCallback, it removes the old
 * dialog before the fields are set.
 */
final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1587685842_a88aa8fc16 player;
    final AudioItem item;
    
    TrackInfoRunnable(Audioplayer_1587685842_a88aa8fc16 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public void run() {
        // The progress dialog and pending fetch are cleared before any field changes. Artist,
        // album, year and shoutcast are blanked so that no value from an earlier track remains
        // when the dialog shows.
        player.removeDialog(Audioplayer_1587685842_a88aa8fc16.DIALOG_GETTING_TRACKINFO);
        Audioplayer_1587685842_a88aa8fc16.clearTrackInfoFetch(player);
        Audioplayer_1587685842_a88aa8fc16.removeTrackInfoDialog(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1587685842_a88aa8fc16.resetTrackInfoScroll(player);
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1587685842_a88aa8fc16.DIALOG_TRACKINFO);
    }

}
