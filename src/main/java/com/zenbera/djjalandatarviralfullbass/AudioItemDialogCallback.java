/*
 * Applies a track details result for one audio item to the player and then shows dialog 2. Before
 * that, it removes dialog 3 and stops the request, fills the info fields from the item and the
 * details, applies them and marks them shown, then refreshes the controls.
 */
package com.zenbera.djjalandatarviralfullbass;

final class AudioItemDialogCallback
implements DialogCallback {
    final Audioplayer_1609831280_d6e711ecfd player;
    final AudioItem item;
    
    AudioItemDialogCallback(final Audioplayer_1609831280_d6e711ecfd player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackInfo details) {
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        this.player.infoTitle = this.item.title;
        if (details != null) {
            this.player.infoArtist = details.artist;
            this.player.infoAlbum = details.album;
            this.player.infoGenre = details.genre;
        }
        else {
            // Null details still open the dialog, with artist, album and genre left empty.
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.applyTrackInfo();
        this.player.trackInfoShown = true;
        this.player.refreshControls();
        this.player.showDialog(2);
    }
}
