/*
 * Handles a track-details result by closing dialog 3 and stopping the pending request. It then
 * fills the activity's info fields from the item and the result and shows dialog 2. The item
 * supplies the title and URL, and the result supplies the artist, album and genre.
 */
package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609832716_e6f0a939a4$17 implements DialogCallback
{
    final Audioplayer_1609831280_d6e711ecfd activity;
    final AudioItem item;
    
    Audioplayer_1609832716_e6f0a939a4$17(final Audioplayer_1609831280_d6e711ecfd activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and genre. Title and url
        // always come from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is cleared on both paths, since nothing here reads one from the result.
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        // applyTrackInfo runs only after every info field is set, so it sees the new values.
        // trackInfoShown and refreshControls follow, and showDialog comes last.
        this.activity.applyTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}
