package com.bralara.lagu.malaysia.lengkap;

final class Audio437354$16
        implements MetadataFetchTask.ResultListener {
    final Audio437354 this$0;
    final AudioItem val$item;

    Audio437354$16(Audio437354 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        // Passes the captured item together with the fetched metadata to the owner.
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the returned text in lastBadHtml; every other code is
        // ignored.
        if (i != -3) {
            if (i != -1) {
                return;
            }
        }
        this.this$0.lastBadHtml = s;
    }
}
