/*
 * Removes dialog 3 from the player and shows the unable_to_get_track_info string as a long toast.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Audioplayer_1609831280_d6e711ecfd player;
    
    TrackInfoErrorRunnable(final Audioplayer_1609831280_d6e711ecfd player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
