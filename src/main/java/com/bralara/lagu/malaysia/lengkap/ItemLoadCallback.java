/*
 * Receives a MetadataFetchTask result for one item: metadata is shown for that item through
 * Audio437300. Errors with code -1 or -3 keep the returned html in lastBadHtml, and other codes
 * are ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class ItemLoadCallback implements MetadataFetchTask.ResultListener {
    final Audio437300 audio;
    final AudioItem item;

    ItemLoadCallback(final Audio437300 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.audio.showShoutcastTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                this.audio.lastBadHtml = html;
                break;
        }
    }
}
