package com.ixlerel.dev354025.app687698;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track-info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1587685842_a88aa8fc16 outer;

    TrackInfoErrorRunnable(Audioplayer_1587685842_a88aa8fc16 outer) {
        this.outer  = outer;
    }
    
    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
