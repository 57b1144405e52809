package com.ixlerel.dev354025.app687698;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * left empty.
 */
final class AudioPlayerActivity$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1609084998_7f194ae5c6 player;

    AudioPlayerActivity$18(Audioplayer_1609084998_7f194ae5c6 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.removeTrackInfo();
        this.player.setTrackInfoDismissHandler();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.restoreTrackInfoOrientation();
        // Marked ready before the dialog is shown, as in the path that has details.
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
