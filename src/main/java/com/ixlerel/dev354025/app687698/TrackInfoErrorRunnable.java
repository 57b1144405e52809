/*
 * Dismisses the player's getting-track-info dialog and tells the user, with a long toast, that the
 * track info could not be fetched.
 */
package com.ixlerel.dev354025.app687698;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587685842_a88aa8fc16 player;

    TrackInfoErrorRunnable(Audioplayer_1587685842_a88aa8fc16 player) {
        this.player  = player;
    }
    
    @Override
    public void run() {
        player.removeDialog(Audioplayer_1587685842_a88aa8fc16.DIALOG_GETTING_TRACKINFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
