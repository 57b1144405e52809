/*
 * Closes the player's track-info progress dialog and shows a long toast saying track info could
 * not be obtained, for a fetch that failed.
 */
package com.ixlerel.dev354025.app687698;

import android.widget.Toast;

final class AudioPlayerErrorToastTask implements Runnable {
    final Audioplayer_1609084998_7f194ae5c6 player;

    AudioPlayerErrorToastTask(Audioplayer_1609084998_7f194ae5c6 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1609084998_7f194ae5c6.DIALOG_GETTING_TRACKINFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
