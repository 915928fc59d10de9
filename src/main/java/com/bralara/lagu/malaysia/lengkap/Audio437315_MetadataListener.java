/*
 * Receives the outcome of a metadata fetch for one item: a result goes to the screen's
 * showTrackInfo, and an error may record its text.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437315_MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio437315 audio;
    final AudioItem item;

    Audio437315_MetadataListener(Audio437315 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Every code except -3 and -1 returns before lastBadHtml is touched.
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        audio.lastBadHtml = html;
    }
}
