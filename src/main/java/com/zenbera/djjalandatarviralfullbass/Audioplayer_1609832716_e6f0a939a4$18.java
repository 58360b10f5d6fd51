/*
 * Follows the same steps as the null-result path of Audioplayer_1609832716_e6f0a939a4$17 but needs
 * no TrackInfo. It differs in calling refreshControls right after stopping the request, before the
 * info fields and trackInfoShown change.
 */
package com.zenbera.djjalandatarviralfullbass;

/**
 * Shows the info dialog with only the item's title and url. Artist, album, genre and comment are
 * left empty.
 */
final class Audioplayer_1609832716_e6f0a939a4$18 implements Runnable
{
    final Audioplayer_1609831280_d6e711ecfd activity;
    final AudioItem item;
    
    Audioplayer_1609832716_e6f0a939a4$18(final Audioplayer_1609831280_d6e711ecfd activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.refreshControls();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        // Called after every info field is assigned, so it reads the title and URL set just above.
        this.activity.applyTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
