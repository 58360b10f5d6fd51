/*
 * Forwards the track-info result for one AudioItem to the activity's onTrackLoaded. On status
 * callbacks it may store the URL in the activity's failedInfoUrl.
 */
package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832716_e6f0a939a4$16 implements TrackListener
{
    final Audioplayer_1609831280_d6e711ecfd activity;
    final AudioItem item;
    
    Audioplayer_1609832716_e6f0a939a4$16(final Audioplayer_1609831280_d6e711ecfd activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // The item is passed along so the activity can match the result to the item it asked
        // about.
        this.activity.onTrackLoaded(this.item, result);
    }
    
    @Override
    public final void onStatus(final String url, final int errorCode) {
        // Only codes -3 and -1 record the URL in failedInfoUrl. Other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.failedInfoUrl = url;
        }
    }
}
