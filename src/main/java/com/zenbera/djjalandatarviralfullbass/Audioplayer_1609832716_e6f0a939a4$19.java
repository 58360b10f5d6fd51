/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 * Toast.makeText needs a thread with a Looper, so the caller must run this Runnable on such a
 * thread.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.widget.Toast;

final class Audioplayer_1609832716_e6f0a939a4$19 implements Runnable
{
    final Audioplayer_1609831280_d6e711ecfd activity;
    
    Audioplayer_1609832716_e6f0a939a4$19(final Audioplayer_1609831280_d6e711ecfd activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
