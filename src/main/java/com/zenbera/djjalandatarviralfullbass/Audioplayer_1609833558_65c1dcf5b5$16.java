/*
 * Track-info listener for one activity and AudioItem. A TrackInfo result goes with the item to the
 * activity's onTrackLoaded, and some status codes record the url on the activity.
 */
package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$16 implements TrackListener {
    final Audioplayer_1609831280_d6e711ecfd activity;
    final AudioItem item;

    Audioplayer_1609833558_65c1dcf5b5$16(Audioplayer_1609831280_d6e711ecfd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The stored item tells the activity which track the result belongs to.
        this.activity.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Only status codes -3 and -1 store their url in failedInfoUrl. Other codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.activity.failedInfoUrl = url;
        }
    }
}
