package com.zenbera.djjalandatarviralfullbass;

/**
 * One track as the player lists it.
 */
final class AudioItem {
    final String title;
    final String url;

    AudioItem(final String title, final String url) {
        this.title = title;
        this.url = url;
    }
}
