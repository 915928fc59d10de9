/*
 * Relays a MetadataFetchTask result for one AudioItem back to its owner, which shows the track
 * info with that metadata. Error codes -3 and -1 record the failing url in owner.lastBadUrl, and
 * other codes are ignored.
 */
package com.bralara.lagu.malaysia.lengkap;

final class MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio437327 owner;
    final AudioItem item;

    MetadataResultListener(Audio437327 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfoDelayed(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
