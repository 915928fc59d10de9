/*
 * Passes a fetched result for its item to outer.showTrackInfo. On errors -3 and -1 it keeps the
 * html text in outer.lastBadHtml; other codes change nothing.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437395_MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio437395 outer;
    final AudioItem item;

    Audio437395_MetadataListener(Audio437395 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
