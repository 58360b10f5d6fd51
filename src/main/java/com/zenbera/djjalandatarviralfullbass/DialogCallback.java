package com.zenbera.djjalandatarviralfullbass;

/**
 * Shows a track's details in the player's track info dialog.
 */
interface DialogCallback {
    void onTrackDetails(TrackInfo details);
}
