package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$16 implements ItemLoader.LoadListener {
    final /* synthetic */ Audioplayer_1609833558_65c1dcf5b5 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1609833558_65c1dcf5b5$16(Audioplayer_1609833558_65c1dcf5b5 audioplayer_1609833558_65c1dcf5b5, AudioItem audioItem) {
        this.this$0 = audioplayer_1609833558_65c1dcf5b5;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The item captured when this listener was created goes with the result.
        Audioplayer_1609833558_65c1dcf5b5.handleLoadResult(this.this$0, this.val$item, result);
    }

    @Override
    public final void onStatus(String cause, int type) {
        // Only status types -3 and -1 store their cause in lastLoadCause. Other types are ignored.
        if (type == -3 || type == -1) {
            this.this$0.lastLoadCause = cause;
        }
    }
}
