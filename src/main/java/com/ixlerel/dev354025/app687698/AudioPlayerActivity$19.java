package com.ixlerel.dev354025.app687698;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class AudioPlayerActivity$19 implements Runnable {

    final Audioplayer_1609084998_7f194ae5c6 player;

    AudioPlayerActivity$19(Audioplayer_1609084998_7f194ae5c6 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
