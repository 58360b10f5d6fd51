package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$18 implements Runnable {
    final /* synthetic */ Audioplayer_1609833558_65c1dcf5b5 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1609833558_65c1dcf5b5$18(Audioplayer_1609833558_65c1dcf5b5 audioplayer_1609833558_65c1dcf5b5, AudioItem audioItem) {
        this.this$0 = audioplayer_1609833558_65c1dcf5b5;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This fills the same fields as the info listener, but with no track info: the artist,
        // album, genre and comment are left empty.
        this.this$0.removeDialog(3);
        Audioplayer_1609833558_65c1dcf5b5.stopPreview(this.this$0);
        Audioplayer_1609833558_65c1dcf5b5.hidePreview(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1609833558_65c1dcf5b5.refreshInfo(this.this$0);
        this.this$0.infoRequested = true;
        this.this$0.showDialog(2);
    }
}
