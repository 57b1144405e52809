package com.ixlerel.dev354025.app687698;

import android.widget.Toast;

final class AudioPlayerErrorToastTask implements Runnable {
    final Audioplayer_1609084998_7f194ae5c6 player;

    AudioPlayerErrorToastTask(Audioplayer_1609084998_7f194ae5c6 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is removed first. 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
