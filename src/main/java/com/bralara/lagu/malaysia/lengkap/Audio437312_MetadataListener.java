/*
 * Receives the outcome of a metadata fetch for one item: a result goes to the owner's
 * onTrackInfoReady, and an error may record its text in lastBadHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437312_MetadataListener
implements MetadataFetchTask.ResultListener {
    final Audio437312 owner;
    final AudioItem item;

    Audio437312_MetadataListener(Audio437312 audio437312, AudioItem audioItem) {
        this.owner = audio437312;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata md) {
        this.owner.onTrackInfoReady(this.item, md);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Every code except -3 and -1 returns without storing anything.
        if (httpResponseCode != -3 && httpResponseCode != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }
}
