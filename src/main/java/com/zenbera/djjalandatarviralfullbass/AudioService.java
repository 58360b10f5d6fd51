package com.zenbera.djjalandatarviralfullbass;

/**
 * Takes the playlists that the playlist managers load and expand, and keeps the last one it was
 * handed for playback.
 */
public final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
