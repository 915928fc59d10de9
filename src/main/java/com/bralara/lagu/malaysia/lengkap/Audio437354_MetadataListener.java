/*
 * Passes fetched metadata with its item to the activity's showTrackInfo; errors may save their
 * message in lastBadHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437354_MetadataListener
        implements MetadataFetchTask.ResultListener {
    final Audio437354 activity;
    final AudioItem item;

    Audio437354_MetadataListener(Audio437354 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // The nested checks return unless the code is -3 or -1, so only those two codes reach the
        // assignment.
        if (i != -3) {
            if (i != -1) {
                return;
            }
        }
        this.activity.lastBadHtml = s;
    }
}
