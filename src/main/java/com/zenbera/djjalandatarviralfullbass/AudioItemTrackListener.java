/*
 * Passes track info for one audio item on to the player's onTrackLoaded. When a status of -3 or -1
 * arrives, it stores the URL in the player's failedInfoUrl; any other status code is ignored.
 */
package com.zenbera.djjalandatarviralfullbass;

final class AudioItemTrackListener
implements TrackListener {
    final Audioplayer_1609831280_d6e711ecfd player;
    final AudioItem item;
    
    AudioItemTrackListener(final Audioplayer_1609831280_d6e711ecfd player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.player.onTrackLoaded(this.item, info);
    }
    
    @Override
    public final void onStatus(final String url, final int statusCode) {
        // Remember the URL when the request failed
        if (statusCode == -3 || statusCode == -1) {
            this.player.failedInfoUrl = url;
        }
    }
}
