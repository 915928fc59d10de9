/*
 * Receives metadata fetch results for one item. A result is passed with that item to the owner's
 * showTrackInfo, and an error with code -3 or -1 stores the returned HTML in lastBadHtml.
 */
package com.bralara.lagu.malaysia.lengkap;

final class Audio437402MetadataListener implements MetadataFetchTask.ResultListener {

    Audio437402MetadataListener(Audio437402 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // Any other error code is ignored, and both listed codes take the same action.
        switch (code) {
            case -3: {
                owner.lastBadHtml = html;
                break;
            }
            case -1: {
                owner.lastBadHtml = html;
                break;
            }
        }
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    final Audio437402 owner;

    final AudioItem item;

}
