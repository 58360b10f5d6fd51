/*
 * Callback for one AudioItem that closes dialog 3 and stops the pending info request. It fills the
 * activity's info fields and shows dialog 2. With a null TrackInfo, artist, album and genre are
 * empty, while the title and url still come from the item.
 */
package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$17 implements DialogCallback {
    final Audioplayer_1609831280_d6e711ecfd activity;
    final AudioItem item;

    Audioplayer_1609833558_65c1dcf5b5$17(Audioplayer_1609831280_d6e711ecfd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is cleared on both paths.
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        // Runs only after every info field has been assigned.
        this.activity.applyTrackInfo();
        // trackInfoShown is set before showDialog(2) runs.
        this.activity.trackInfoShown = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}
