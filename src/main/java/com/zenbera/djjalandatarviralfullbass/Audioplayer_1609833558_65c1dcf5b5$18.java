package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$18 implements Runnable {
    final /* synthetic */ Audioplayer_1609831280_d6e711ecfd this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1609833558_65c1dcf5b5$18(Audioplayer_1609831280_d6e711ecfd audioplayer_1609833558_65c1dcf5b5, AudioItem audioItem) {
        this.this$0 = audioplayer_1609833558_65c1dcf5b5;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as the info listener, but with no track info: the artist,
        // album, genre and comment are left empty.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        this.this$0.refreshControls();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        this.this$0.applyTrackInfo();
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
