package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$17 implements DialogCallback {
    final /* synthetic */ Audioplayer_1609831280_d6e711ecfd this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1609833558_65c1dcf5b5$17(Audioplayer_1609831280_d6e711ecfd audioplayer_1609833558_65c1dcf5b5, AudioItem audioItem) {
        this.this$0 = audioplayer_1609833558_65c1dcf5b5;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. When info is null, the fields are set to
        // empty strings instead of null.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        this.this$0.infoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, whatever info holds.
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        this.this$0.applyTrackInfo();
        // trackInfoShown is set before showDialog(2) runs.
        this.this$0.trackInfoShown = true;
        this.this$0.refreshControls();
        this.this$0.showDialog(2);
    }
}
