package com.ixlerel.dev354025.app687698;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * left empty.
 */
final class AudioPlayerActivity$18 implements Runnable {

    final AudioItem item;
    final AudioPlayerActivity player;

    AudioPlayerActivity$18(AudioPlayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        AudioPlayerActivity.access$5300(this.player);
        AudioPlayerActivity.access$5500(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        AudioPlayerActivity.access$5100(this.player);
        // Marked ready before the dialog is shown, as in the path that has details.
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
