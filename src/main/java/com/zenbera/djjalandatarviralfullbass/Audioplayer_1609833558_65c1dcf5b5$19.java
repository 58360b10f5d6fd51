/*
 * Runnable that closes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zenbera.djjalandatarviralfullbass;

import android.widget.Toast;

final class Audioplayer_1609833558_65c1dcf5b5$19 implements Runnable {
    final Audioplayer_1609831280_d6e711ecfd activity;

    Audioplayer_1609833558_65c1dcf5b5$19(Audioplayer_1609831280_d6e711ecfd activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
