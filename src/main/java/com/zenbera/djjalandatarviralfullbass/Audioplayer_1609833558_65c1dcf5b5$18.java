/*
 * Runnable for one AudioItem that closes dialog 3, stops the info request and shows dialog 2 with
 * only the item's title and url. Artist, album, genre and comment are cleared.
 */
package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$18 implements Runnable {
    final Audioplayer_1609831280_d6e711ecfd activity;
    final AudioItem item;

    Audioplayer_1609833558_65c1dcf5b5$18(Audioplayer_1609831280_d6e711ecfd activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        // Unlike the details callback, controls are refreshed before the info fields and the shown
        // flag change.
        this.activity.refreshControls();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        this.activity.applyTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
