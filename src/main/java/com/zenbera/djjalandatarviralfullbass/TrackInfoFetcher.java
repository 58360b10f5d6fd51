/*
 * Reads a track's artist, album and genre on its own thread and reports them to a TrackListener.
 * run() opens the url with MediaMetadataRetriever, builds a TrackInfo from the three tags and
 * always releases the retriever. It then calls the listener from this thread unless cancel() came
 * first. On failure the listener first gets onStatus with the code, then onTrackInfo(null).
 */
package com.zenbera.djjalandatarviralfullbass;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags off the UI thread with the platform's MediaMetadataRetriever and tells its
 * listener, unless cancelled first.
 */
final class TrackInfoFetcher extends Thread {
    private final String url;
    private final TrackListener listener;
    /**
     * Volatile so that a cancel() from another thread is seen by run(). It only stops the report;
     * the read itself still runs to the end.
     */
    private volatile boolean cancelled;

    TrackInfoFetcher(final String url, final TrackListener listener) {
        super("TrackInfoFetcher");
        this.url = url;
        this.listener = listener;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        // -1 is kept for any failure other than a refused url.
        int statusCode = -1;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is a RuntimeException, so it must be caught before the
            // general clause below to get its own code, -3.
            statusCode = -3;
        } catch (RuntimeException e) {
            // Any other failure keeps status -1.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
        if (!cancelled) {
            if (info == null) {
                listener.onStatus(url, statusCode);
            }
            listener.onTrackInfo(info);
        }
    }
}
