/*
 * Shows dialog 2 for an audio item using only its title and URL. After it removes dialog 3, stops
 * the request and refreshes the controls, it clears artist, album, genre and comment, applies the
 * fields and marks them shown.
 */
package com.zenbera.djjalandatarviralfullbass;

final class ShowAudioItemRunnable
implements Runnable {
    final Audioplayer_1609831280_d6e711ecfd player;
    final AudioItem item;
    
    ShowAudioItemRunnable(final Audioplayer_1609831280_d6e711ecfd player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        this.player.refreshControls();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.applyTrackInfo();
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
