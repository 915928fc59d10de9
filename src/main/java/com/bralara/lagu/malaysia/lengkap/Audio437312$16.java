package com.bralara.lagu.malaysia.lengkap;

/**
 * Metadata callback bound to a single item.
 */
final class Audio437312$16
implements MetadataFetchTask.ResultListener {
    final Audio437312 owner;
    final AudioItem val$item;

    Audio437312$16(Audio437312 audio437312, AudioItem audioItem) {
        this.owner = audio437312;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata md) {
        this.owner.onTrackInfoReady(this.val$item, md);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Only error codes -3 and -1 store the returned HTML on the owner; other errors are
        // dropped.
        if (httpResponseCode != -3 && httpResponseCode != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }
}
