package com.zenbera.djjalandatarviralfullbass;

/**
 * Hears what a TrackInfoFetcher found: a status code for a failed request (-1, or -3 when the
 * url was refused), then the info, which is null when the request failed.
 */
interface TrackListener {
    void onTrackInfo(TrackInfo info);

    void onStatus(String url, int statusCode);
}
