package com.zenbera.djjalandatarviralfullbass;

final class Audioplayer_1609833558_65c1dcf5b5$16 implements TrackListener {
    final /* synthetic */ Audioplayer_1609831280_d6e711ecfd this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1609833558_65c1dcf5b5$16(Audioplayer_1609831280_d6e711ecfd audioplayer_1609833558_65c1dcf5b5, AudioItem audioItem) {
        this.this$0 = audioplayer_1609833558_65c1dcf5b5;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The item captured when this listener was created goes with the result.
        this.this$0.onTrackLoaded(this.val$item, result);
    }

    @Override
    public final void onStatus(String cause, int type) {
        // Only status types -3 and -1 store their cause in failedInfoUrl. Other types are ignored.
        if (type == -3 || type == -1) {
            this.this$0.failedInfoUrl = cause;
        }
    }
}
