package com.zenbera.djjalandatarviralfullbass;

/**
 * A track's tags; each is null when the track has none.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
